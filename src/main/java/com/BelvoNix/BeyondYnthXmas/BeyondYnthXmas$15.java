package com.BelvoNix.BeyondYnthXmas;

import com.google.android.gms.games.Games;

final class BeyondYnthXmas$15
  implements Runnable
{
  BeyondYnthXmas$15(String paramString, int paramInt)
  {
    this.leaderboardId = paramString;
    this.score = paramInt;
  }

  @Override
  public void run()
  {
    // Submits the score; the callback then asks for the updated rank.
    Games.Leaderboards.submitScoreImmediate(BeyondYnthXmas.gameHelper.getApiClient(), this.leaderboardId, this.score).setResultCallback(new BeyondYnthXmas$15$1(this));
  }

  final String leaderboardId;
  final int score;
}
