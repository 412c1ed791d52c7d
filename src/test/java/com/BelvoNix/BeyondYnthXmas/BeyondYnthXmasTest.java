/*
 * Exercises the BeyondYnthXmas activity under Robolectric. It covers setup, how pause and resume
 * reach the sound pool (recorded by RecordingSoundPool) and native code, key handling and hidden
 * system bars, opening links, the network check and the device queries. Native calls are seen as
 * messages logged under "BYNative", and nativeCalls, awaitNative and reset are shared with the
 * other game tests. Work posted to the main looper is stepped with ShadowLooper, while calls made
 * on the GL thread are awaited by polling.
 */
package com.BelvoNix.BeyondYnthXmas;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class BeyondYnthXmasTest {

	/**
	 * These are the exact system UI flags expected once the bars are hidden; tests compare whole
	 * values, so any flag added or dropped fails them.
	 */
	static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

	/** The game keeps its state in statics, which outlive an activity; each test starts anew. */
	@Before
	public void resetGame() {
		reset();
	}

	/**
	 * Static so that PlayGamesTest and Y2AudioTest can run it from their own setup; the first
	 * three fields are set by reflection, gameHelper directly. Nulling the sound manager's
	 * instance drops the one an earlier test made.
	 */
	static void reset() {
		ReflectionHelpers.setStaticField(BeyondYnthXmas.class, "paused", false);
		ReflectionHelpers.setStaticField(BeyondYnthXmas.class, "resumePending", false);
		ReflectionHelpers.setStaticField(Y2SoundManagerAndroid.class, "instance", null);
		BeyondYnthXmas.gameHelper = null;
	}

	/**
	 * Rebuilt from the log on every call, in logging order, so each call sees the entries added
	 * since the last one.
	 */
	static List<String> nativeCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BYNative"))
			calls.add(item.msg);
		return calls;
	}

	/** Waits for a native call made on the GL thread. */
	static void awaitNative(String call) throws InterruptedException {
		// Polls up to 100 times every 50 ms, about five seconds; the final assert names the
		// missing call if it never comes.
		for (int i = 0; i < 100 && !nativeCalls().contains(call); i++)
			Thread.sleep(50);
		assertTrue(call, nativeCalls().contains(call));
	}

	@Test
	public void startSetsUpTheGame() {
		BeyondYnthXmas game = Robolectric.buildActivity(BeyondYnthXmas.class).setup().get();

		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(game.glView instanceof BYGLSurfaceView);
		assertSame(game.glView, content.getChildAt(0));
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
		assertTrue(BeyondYnthXmas.vibrator != null && BeyondYnthXmas.ixriliaSupport != null
				&& BeyondYnthXmas.gameHelper != null);
		// With nobody signed in, start-up makes exactly one native call, reporting the login as
		// false.
		assertEquals(Collections.singletonList("nativeGPGLogin(false)"), nativeCalls());
		assertEquals(HIDDEN_BARS, content.getSystemUiVisibility());
	}

	@Test
	public void pauseAndResumeReachMusicSoundsAndNativeCode() throws InterruptedException {
		// Window focus is given here because resume waits for it, as
		// resumeWithoutWindowFocusWaitsForIt shows.
		ActivityController<BeyondYnthXmas> controller = Robolectric.buildActivity(BeyondYnthXmas.class).setup()
				.windowFocusChanged(true);
		// This is the recording shadow of the manager's own pool, so its call list shows what
		// pausing did.
		RecordingSoundPool sounds = Shadow.extract(Y2SoundManagerAndroid.getInstance().soundPool);

		controller.pause();
		awaitNative("nativeOnPause()");
		assertTrue(nativeCalls().contains("Y2AudioPlayer.interruptAll()"));
		assertEquals(Collections.singletonList("autoPause"), sounds.calls);

		// A second pause of an already paused game must not interrupt the audio again, so the
		// count stays at one.
		controller.pause();
		assertEquals(1, Collections.frequency(nativeCalls(), "Y2AudioPlayer.interruptAll()"));

		controller.resume();
		awaitNative("nativeOnResume()");
		assertTrue(nativeCalls().contains("Y2AudioPlayer.resumeAll()"));
		// Index 1 is checked because autoPause is entry 0 and the repeated pause added nothing.
		assertEquals("autoResume", sounds.calls.get(1));
	}

	@Test
	public void resumeWithoutWindowFocusWaitsForIt() throws InterruptedException {
		ActivityController<BeyondYnthXmas> controller = Robolectric.buildActivity(BeyondYnthXmas.class).setup();
		controller.pause().resume();
		assertFalse(nativeCalls().contains("Y2AudioPlayer.resumeAll()"));

		controller.windowFocusChanged(true);
		// Focus resumes the audio at once on the main thread, while nativeOnResume comes later
		// from the GL thread and has to be awaited.
		assertTrue(nativeCalls().contains("Y2AudioPlayer.resumeAll()"));
		awaitNative("nativeOnResume()");
	}

	@Test
	public void backClosesAndVolumeKeyHidesTheBarsAgainLater() {
		BeyondYnthXmas game = Robolectric.buildActivity(BeyondYnthXmas.class).setup().get();
		View decor = game.getWindow().getDecorView();

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// The bars come back exactly 500 ms after the volume key: they are still shown at 499 ms
		// and hidden one millisecond later, and the key does not end the activity.
		ShadowLooper.idleMainLooper(499, MILLISECONDS);
		assertNotEquals(HIDDEN_BARS, decor.getSystemUiVisibility());
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility());
		assertFalse(game.isFinishing());

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}

	@Test
	public void openUrlOpensALinkInAViewActivity() {
		BeyondYnthXmas game = Robolectric.buildActivity(BeyondYnthXmas.class).setup().get();
		BeyondYnthXmas.openURL("http://example.com/news");

		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/news", opened.getDataString());
	}

	@Test
	public void openUrlWithAVideoIdPrefersAVideoAppAndWarnsWhenNothingOpensIt() {
		BeyondYnthXmas game = Robolectric.buildActivity(BeyondYnthXmas.class).setup().get();
		String link = "http://example.com/watch?v=x42";

		BeyondYnthXmas.openURL(link);
		// No app is registered for the video scheme yet, so the plain link opens.
		assertEquals(link, shadowOf(game).getNextStartedActivity().getDataString());

		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "org.example.video";
		app.activityInfo.name = "Player";
		shadowOf(game.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:x42")), app);
		BeyondYnthXmas.openURL(link);
		// Once an app resolves vnd.youtube:x42, the link's v= value is sent to that scheme
		// instead.
		assertEquals("vnd.youtube:x42", shadowOf(game).getNextStartedActivity().getDataString());

		// checkActivities(true) makes starting an unresolvable intent fail, so nothing starts and
		// the game logs a warning under "BY" rather than throwing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		BeyondYnthXmas.openURL("http://example.com/news");
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals("Activity for intent not found", ShadowLog.getLogsForTag("BY").get(0).msg);
	}

	private static NetworkInfo network(int type, String name, boolean connected) {
		// The connected state and type come from the factory; mTypeName is set by reflection so
		// that getTypeName returns the given name.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	@Test
	public void networkIsAConnectedWifiOrMobileOne() {
		ReflectionHelpers.setStaticField(BeyondYnthXmas.class, "appContext", null);
		// With no application context, the check answers false rather than failing.
		assertFalse(BeyondYnthXmas.BYhasNetworkConnection());

		BeyondYnthXmas game = Robolectric.buildActivity(BeyondYnthXmas.class).setup().get();
		ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
		// A connected Wi-Fi network is enough even when mobile is down.
		assertTrue(BeyondYnthXmas.BYhasNetworkConnection());

		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET,
				network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", true));
		// A connected Ethernet network does not count; only Wi-Fi or mobile do, and here both are
		// down.
		assertFalse(BeyondYnthXmas.BYhasNetworkConnection());

		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
		assertTrue(BeyondYnthXmas.BYhasNetworkConnection());
	}

	@Test
	public void deviceCallsAnswerFromTheDevice() throws InterruptedException {
		BeyondYnthXmas game = Robolectric.buildActivity(BeyondYnthXmas.class).setup().get();

		BeyondYnthXmas.vibrate();
		// vibrate asks for 250 ms.
		assertEquals(250, shadowOf(BeyondYnthXmas.vibrator).getMilliseconds());
		assertTrue(BeyondYnthXmas.canVibrate());

		assertFalse(BeyondYnthXmas.isTV());
		shadowOf((UiModeManager) game.getSystemService(Context.UI_MODE_SERVICE))
				.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		// isTV follows the UI mode at the time of the call.
		assertTrue(BeyondYnthXmas.isTV());

		assertFalse(BeyondYnthXmas.isTablet());
		RuntimeEnvironment.setQualifiers("xlarge");
		Robolectric.buildActivity(BeyondYnthXmas.class).setup();
		assertTrue(BeyondYnthXmas.isTablet());

		// The manufacturer is compared as set: "motorola" here, and "Amazon" with model "AFTS" for
		// the box check, each making the other check false.
		ShadowBuild.setManufacturer("motorola");
		assertTrue(BeyondYnthXmas.isMotorola());
		assertFalse(BeyondYnthXmas.isAmazonBox());
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("AFTS");
		assertTrue(BeyondYnthXmas.isAmazonBox());
		assertFalse(BeyondYnthXmas.isMotorola());

		double start = BeyondYnthXmas.getNanoTime();
		Thread.sleep(20);
		double seconds = BeyondYnthXmas.getNanoTime() - start;
		// getNanoTime counts in seconds, so a 20 ms sleep must add at least 0.02; the bound of 5
		// fails if raw nanoseconds, about 20,000,000, came back.
		assertTrue(String.valueOf(seconds), seconds >= 0.02 && seconds < 5);

		BeyondYnthXmas.BYterminate();
		// ShadowProcess only records the kill of the test's own pid, so the JVM keeps running.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
