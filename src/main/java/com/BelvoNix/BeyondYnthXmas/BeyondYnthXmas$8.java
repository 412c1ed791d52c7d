package com.BelvoNix.BeyondYnthXmas;

import com.google.android.gms.games.Games;

final class  BeyondYnthXmas$8 implements Runnable {
  @Override
  public void run() {
    // Checked again here because the sign-in state may have changed after this was posted. The
    // result code 5001 comes back through onActivityResult.
    if ((BeyondYnthXmas.gameHelper != null) && (BeyondYnthXmas.gameHelper.isSignedIn()))
      BeyondYnthXmas.instance.startActivityForResult(Games.Achievements.getAchievementsIntent(BeyondYnthXmas.gameHelper.getApiClient()), 5001);
  }
}
