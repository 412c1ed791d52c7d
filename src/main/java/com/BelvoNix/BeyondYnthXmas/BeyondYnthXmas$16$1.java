package com.BelvoNix.BeyondYnthXmas;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult;

class BeyondYnthXmas$16$1 implements ResultCallback {
  final BeyondYnthXmas$16 parent;
  
  BeyondYnthXmas$16$1(BeyondYnthXmas$16 parent)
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
    if ((paramLoadPlayerScoreResult != null) && (paramLoadPlayerScoreResult.getStatus().getStatusCode() == 0)) {
      // The long value is cast to int and truncated beyond the int range. Nothing is sent on
      // failure.
      long score = paramLoadPlayerScoreResult.getScore().getRank();
      BeyondYnthXmas.nativeGPGRankReceived(this.parent.leaderboardId, (int)score);
    }
  }
}
