package com.BelvoNix.BeyondYnthXmas;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.leaderboard.Leaderboards.SubmitScoreResult;

class BeyondYnthXmas$12$1 implements ResultCallback {
  final BeyondYnthXmas$12 parent;
  
  BeyondYnthXmas$12$1(BeyondYnthXmas$12 parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void onResult(Result paramResult)
  {
    // The cast is valid only because this callback is registered just for a score submission.
    onResult((SubmitScoreResult)paramResult);
  }
  
  public void onResult(SubmitScoreResult paramSubmitScoreResult)
  {
    // A status code of 0 means success. Only then is the player's rank requested again, so native
    // code receives the updated rank.
    if ((paramSubmitScoreResult != null) && (paramSubmitScoreResult.getStatus().getStatusCode() == 0)) {
      BeyondYnthXmas.instance.GPGRequestRank(this.parent.leaderboardId);
    }
  }
}
