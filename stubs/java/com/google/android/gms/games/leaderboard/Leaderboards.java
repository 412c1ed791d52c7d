/*
 * Stand-in for Google Play games services' Leaderboards (com.google.android.gms.games.leaderboard),
 * which is not served here. Each player's best score on each leaderboard is kept in memory for the
 * run, and a rank is computed from the scores held. Higher scores rank first; every span and
 * collection see the same scores.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
	public interface SubmitScoreResult extends Result {
	}

	public interface LoadPlayerScoreResult extends Result {
		/** The player's score, or null if the player has none on the leaderboard. */
		LeaderboardScore getScore();
	}

	/** Best score by player, by leaderboard. */
	private final Map<String, Map<String, Long>> scores = new HashMap<String, Map<String, Long>>();

	/** Keeps the score if it is the player's best on the leaderboard. */
	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
		Map<String, Long> board = scores.get(leaderboardId);
		if (board == null) {
			board = new HashMap<String, Long>();
			scores.put(leaderboardId, board);
		}
		Long best = board.get(client.getPlayerId());
		if (best == null || score > best)
			board.put(client.getPlayerId(), score);
		final Status status = new Status(0);
		return new PendingResult<SubmitScoreResult>(new SubmitScoreResult() {
			@Override
			public Status getStatus() {
				return status;
			}
		});
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
			String leaderboardId, int span, int leaderboardCollection) {
		Map<String, Long> board = scores.get(leaderboardId);
		Long own = board == null ? null : board.get(client.getPlayerId());
		LeaderboardScore score = null;
		if (own != null) {
			// Unlike Play games services, this ranks only among this run's players, and tied
			// players share a rank: with 90, 70 and 70 held, each 70 ranks 2.
			long rank = 1;
			for (long other : board.values())
				if (other > own)
					rank++;
			score = new LeaderboardScore(rank);
		}
		final Status status = new Status(0);
		final LeaderboardScore result = score;
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public LeaderboardScore getScore() {
				return result;
			}
		});
	}

	/** The intent of the screen that shows all leaderboards. */
	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}
}
