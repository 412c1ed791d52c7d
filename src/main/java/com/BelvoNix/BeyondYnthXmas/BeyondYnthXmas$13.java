package com.BelvoNix.BeyondYnthXmas;

import com.google.android.gms.games.Games;

final class BeyondYnthXmas$13
  implements Runnable
{
  BeyondYnthXmas$13(String paramString)
  {
    this.leaderboardId = paramString;
  }

  @Override
  public void run()
  {
    // The arguments 2 and 0 choose which score span and collection are loaded. The result goes to
    // native code through the callback.
    Games.Leaderboards.loadCurrentPlayerLeaderboardScore(BeyondYnthXmas.gameHelper.getApiClient(), this.leaderboardId, 2, 0).setResultCallback(new BeyondYnthXmas$13$1(this));
  }

  final String leaderboardId;
}
