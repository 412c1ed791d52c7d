package com.BelvoNix.BeyondYnthXmas;

import com.google.android.gms.games.Games;

final class BeyondYnthXmas$11 implements Runnable {
  BeyondYnthXmas$11(String paramString, int paramInt)
  {
    this.name = paramString;
    this.value = paramInt;
  }

  @Override
  public void run()
  {
    // Runs on the UI thread. It assumes gameHelper is still set, which the caller checked only
    // when it posted this.
    Games.Achievements.increment(BeyondYnthXmas.gameHelper.getApiClient(), this.name, this.value);
  }

  final String name;
  final int value;
}
