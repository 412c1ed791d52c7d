package com.BelvoNix.BeyondYnthXmas;

final class  BeyondYnthXmas$7 implements Runnable {
  @Override
  public void run() {
    // Called through runOnUiThread, so connection work starts from the UI thread.
    BeyondYnthXmas.ixriliaSupport.startConnectionProcess();
  }
}
