package com.BelvoNix.BeyondYnthXmas;

class BeyondYnthXmas$2 implements Runnable {
  final BeyondYnthXmas activity;
  
  BeyondYnthXmas$2(BeyondYnthXmas activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run() { BeyondYnthXmas.nativeOnPause(); }
}
