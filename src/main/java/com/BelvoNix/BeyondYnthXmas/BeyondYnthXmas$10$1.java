package com.BelvoNix.BeyondYnthXmas;

class BeyondYnthXmas$10$1 implements Runnable {
  final BeyondYnthXmas$10 parent;
  
  BeyondYnthXmas$10$1(BeyondYnthXmas$10 parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void run() {
    // Tells native code the user is logged out.
    BeyondYnthXmas.nativeGPGLogin(false);
  }
}
