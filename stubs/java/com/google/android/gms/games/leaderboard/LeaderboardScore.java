/*
 * Stand-in for Google Play games services' LeaderboardScore
 * (com.google.android.gms.games.leaderboard), which is not served here.
 */
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
	private final long rank;

	LeaderboardScore(long rank) {
		this.rank = rank;
	}

	/** The player's place on the leaderboard, from 1. */
	public long getRank() {
		return rank;
	}
}
