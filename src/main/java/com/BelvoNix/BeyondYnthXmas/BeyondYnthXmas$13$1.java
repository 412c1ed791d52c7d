package com.BelvoNix.BeyondYnthXmas;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult;

class BeyondYnthXmas$13$1 implements ResultCallback {
  final BeyondYnthXmas$13 parent;
  
  BeyondYnthXmas$13$1(BeyondYnthXmas$13 parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void onResult(Result paramResult)
  {
    // The cast is valid only because this callback is registered just for a player-score load.
    onResult((LoadPlayerScoreResult)paramResult);
  }
  
  public void onResult(LoadPlayerScoreResult paramLoadPlayerScoreResult)
  {
    if ((paramLoadPlayerScoreResult != null) && (paramLoadPlayerScoreResult.getStatus().getStatusCode() == 0)
        && (paramLoadPlayerScoreResult.getScore() != null)) {
      // The long value is cast to int and truncated beyond the int range. Nothing is sent to
      // native code if the load fails, has no result or holds no score of the player.
      long score = paramLoadPlayerScoreResult.getScore().getRank();
      BeyondYnthXmas.nativeGPGRankReceived(this.parent.leaderboardId, (int)score);
    }
  }
}
