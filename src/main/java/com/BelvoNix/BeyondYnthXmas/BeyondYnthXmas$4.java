package com.BelvoNix.BeyondYnthXmas;

final class BeyondYnthXmas$4 implements Runnable {
  @Override
  public void run() {
    // Vibrates for 250 ms if the service was obtained, and does nothing otherwise.
    if (BeyondYnthXmas.vibrator != null)
      BeyondYnthXmas.vibrator.vibrate(250L);
  }
}
