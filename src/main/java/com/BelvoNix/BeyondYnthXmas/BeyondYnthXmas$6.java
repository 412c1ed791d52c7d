package com.BelvoNix.BeyondYnthXmas;

final class  BeyondYnthXmas$6 implements Runnable {
  @Override
  public void run() {
    // Called through runOnUiThread, because opening setup touches the UI.
    BeyondYnthXmas.ixriliaSupport.openSetup();
  }
}
