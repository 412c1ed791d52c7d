package com.BelvoNix.BeyondYnthXmas;

import com.google.android.gms.games.Games;

final class BeyondYnthXmas$12
  implements Runnable
{
  BeyondYnthXmas$12(String paramString, int paramInt)
  {
    this.leaderboardId = paramString;
    this.score = paramInt;
  }

  @Override
  public void run()
  {
    // Submits the score, then uses the callback to fetch the resulting rank.
    Games.Leaderboards.submitScoreImmediate(BeyondYnthXmas.gameHelper.getApiClient(), this.leaderboardId, this.score).setResultCallback(new BeyondYnthXmas$12$1(this));
  }

  final String leaderboardId;
  final int score;
}
