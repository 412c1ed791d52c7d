package com.BelvoNix.BeyondYnthXmas;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command: starts the game in Robolectric as Android does (create, start,
 * resume, window focus), lets its GL thread run, and prints the log, native calls included.
 * Not part of the test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws InterruptedException {
		// The log is printed as it is written.
		ShadowLog.stream = System.out;
		ActivityController<BeyondYnthXmas> game = Robolectric.buildActivity(BeyondYnthXmas.class)
				.create().start().resume().visible().windowFocusChanged(true);
		// One second of main looper time, then 500 ms real time for the GL thread, which the
		// looper does not run.
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Thread.sleep(500);
		Log.i("StartGame", "running: " + game.get().getClass().getName());
		// At least one native call shows the native side was reached.
		assertTrue(ShadowLog.getLogsForTag("BYNative").size() > 0);
	}
}
