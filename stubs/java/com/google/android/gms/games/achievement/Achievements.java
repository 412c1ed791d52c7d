/*
 * Stand-in for Google Play games services' Achievements (com.google.android.gms.games.achievement),
 * which is not served here. Steps are kept in memory for the run.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Achievements {
	private final Map<String, Integer> steps = new HashMap<String, Integer>();

	/** Adds numSteps to the achievement's steps. */
	public void increment(GoogleApiClient client, String id, int numSteps) {
		Integer current = steps.get(id);
		// Unlike Play games services, steps are never capped.
		steps.put(id, (current == null ? 0 : current) + numSteps);
	}

	/** The intent of the screen that shows the achievements. */
	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
