package com.BelvoNix.BeyondYnthXmas;

import com.google.android.gms.games.Games;

final class BeyondYnthXmas$14
  implements Runnable
{
  BeyondYnthXmas$14(String paramString, int paramInt)
  {
    this.name = paramString;
    this.value = paramInt;
  }

  @Override
  public void run()
  {
    // Runs on the UI thread and assumes gameHelper is still non-null.
    Games.Achievements.increment(BeyondYnthXmas.gameHelper.getApiClient(), this.name, this.value);
  }

  final String name;
  final int value;
}
