package com.BelvoNix.BeyondYnthXmas;

import android.os.Handler;

final class BeyondYnthXmas$10 implements Runnable {
  BeyondYnthXmas$10(boolean paramBoolean)
  {
    this.enable = paramBoolean;
  }

  @Override
  public void run() {
    if (this.enable) {
      BeyondYnthXmas.gameHelper.beginUserInitiatedSignIn();
    } else {
      // Native code is told about the sign-out 500 ms later from a Handler. That Handler is made
      // on the UI thread because this runs through runOnUiThread.
      BeyondYnthXmas.gameHelper.signOut();
      new Handler().postDelayed(new BeyondYnthXmas$10$1(this)
      , 500L);
    }
  }

  final boolean enable;
}
