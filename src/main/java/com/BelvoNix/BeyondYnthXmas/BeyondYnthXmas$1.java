package com.BelvoNix.BeyondYnthXmas;

import android.view.View;

class BeyondYnthXmas$1 implements Runnable {
  final BeyondYnthXmas activity;
  
  BeyondYnthXmas$1(BeyondYnthXmas activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run() {
    // Posted from onKeyDown to hide the system bars again after a volume key reveals them.
    this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
  }
}
