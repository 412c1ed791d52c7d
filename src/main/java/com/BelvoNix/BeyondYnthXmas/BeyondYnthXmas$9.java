package com.BelvoNix.BeyondYnthXmas;

import com.google.android.gms.games.Games;

final class  BeyondYnthXmas$9 implements Runnable {
  @Override
  public void run() {
    // Checked again here because the sign-in state may have changed after this was posted. Shares
    // the 5001 result code with the achievements screen.
    if ((BeyondYnthXmas.gameHelper != null) && (BeyondYnthXmas.gameHelper.isSignedIn()))
      BeyondYnthXmas.instance.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(BeyondYnthXmas.gameHelper.getApiClient()), 5001);
  }
}
