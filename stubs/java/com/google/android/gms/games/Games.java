/*
 * Stand-in for Google Play games services' Games entry point (com.google.android.gms.games),
 * which is not served here: the achievements and leaderboards the game calls, kept in memory for
 * the run.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
}
