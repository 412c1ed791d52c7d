package com.BelvoNix.BeyondYnthXmas;

final class  BeyondYnthXmas$5 implements Runnable {
  BeyondYnthXmas$5(String paramString)
  {
    this.url = paramString;
  }

  @Override
  public void run() {
    // Runs on the UI thread, because __openURL starts activities.
    BeyondYnthXmas.instance.__openURL(this.url);
  }

  final String url;
}
