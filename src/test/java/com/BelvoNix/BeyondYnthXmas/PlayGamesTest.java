/*
 * Tests the Play Games calls of BeyondYnthXmas: sign-in state and its native report, achievement
 * progress, leaderboard ranks and the two list screens. It also checks that all of these do
 * nothing while signed out. Each test resets the game's statics, sets up a new activity and then
 * clears the log, so nativeCalls holds only what the test itself caused.
 */
package com.BelvoNix.BeyondYnthXmas;

import static com.BelvoNix.BeyondYnthXmas.BeyondYnthXmasTest.nativeCalls;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.games.Games;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

	private BeyondYnthXmas game;

	@Before
	public void startGame() {
		BeyondYnthXmasTest.reset();
		game = Robolectric.buildActivity(BeyondYnthXmas.class).setup().get();
		ShadowLog.clear();
	}

	private static Integer achievementSteps(String id) {
		// Holds progress per achievement id as kept by Games.Achievements; the value is null for
		// an id never updated.
		Map<String, Integer> steps = ReflectionHelpers.getField(Games.Achievements, "steps");
		return steps.get(id);
	}

	@Test
	public void signingInAndOutReachesNativeCode() {
		BeyondYnthXmas.GPGSetOnline(true);
		assertTrue(BeyondYnthXmas.GPGIsOnline());
		assertEquals(Collections.singletonList("nativeGPGLogin(true)"), nativeCalls());

		BeyondYnthXmas.GPGSetOnline(false);
		assertFalse(BeyondYnthXmas.GPGIsOnline());
		// Signing out reaches native code 500 ms later through the main looper: there is one call
		// at 499 ms, and the second appears one millisecond later.
		ShadowLooper.idleMainLooper(499, MILLISECONDS);
		assertEquals(1, nativeCalls().size());
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		assertEquals(Arrays.asList("nativeGPGLogin(true)", "nativeGPGLogin(false)"), nativeCalls());
	}

	@Test
	public void signedInPlayerReachesAchievementsLeaderboardsAndTheirScreens() {
		BeyondYnthXmas.GPGSetOnline(true);
		// Drops the login entry so the rank reports below are counted from zero.
		ShadowLog.clear();

		BeyondYnthXmas.GPGAchievementUpdateProgression("elves", 2);
		BeyondYnthXmas.GPGAchievementUpdateProgression("elves", 3);
		// Updates add up: 2 plus 3 steps gives 5.
		assertEquals(Integer.valueOf(5), achievementSteps("elves"));

		BeyondYnthXmas.GPGLeaderboardPostScore("presents", 120);
		// Posting a score reports the rank at once, and asking again adds a second identical
		// report.
		assertEquals(Collections.singletonList("nativeGPGRankReceived(presents, 1)"), nativeCalls());
		BeyondYnthXmas.GPGRequestRank("presents");
		assertEquals(2, nativeCalls().size());
		assertEquals("nativeGPGRankReceived(presents, 1)", nativeCalls().get(1));
		BeyondYnthXmas.GPGRequestRank("carols");
		// A board with no posted score reports nothing, even after the looper has run.
		ShadowLooper.idleMainLooper();
		assertEquals(2, nativeCalls().size());

		BeyondYnthXmas.GPGOpenAchievements();
		IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		// Both screens open for a result with request code 5001.
		assertEquals(5001, screen.requestCode);
		assertEquals(Games.Achievements.getAchievementsIntent(null).getAction(), screen.intent.getAction());
		BeyondYnthXmas.GPGOpenLeaderboards();
		screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(5001, screen.requestCode);
		assertEquals(Games.Leaderboards.getAllLeaderboardsIntent(null).getAction(), screen.intent.getAction());
	}

	@Test
	public void playGamesCallsDoNothingWhenSignedOut() {
		BeyondYnthXmas.GPGAchievementUpdateProgression("sleigh", 1);
		BeyondYnthXmas.GPGLeaderboardPostScore("sleigh", 10);
		BeyondYnthXmas.GPGRequestRank("presents");
		BeyondYnthXmas.GPGOpenAchievements();
		BeyondYnthXmas.GPGOpenLeaderboards();

		assertNull(achievementSteps("sleigh"));
		assertTrue(nativeCalls().isEmpty());
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}
}
