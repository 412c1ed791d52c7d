package com.BelvoNix.BeyondYnthXmas;

class BeyondYnthXmas$3 implements Runnable {
  final BeyondYnthXmas activity;
  
  BeyondYnthXmas$3(BeyondYnthXmas activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run() { BeyondYnthXmas.nativeOnResume(); }
}
