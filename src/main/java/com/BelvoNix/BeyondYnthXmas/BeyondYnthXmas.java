/*
 * Hosts a native game in a full-screen landscape GL view and connects it to Android services.
 * onCreate stores the activity and the application context in static fields, and the static bridge
 * methods below rely on them, so those methods need onCreate to have run first. Lifecycle
 * callbacks pause and resume the GL view, the audio and the native side through doPause and
 * doResume, which share a static paused flag; a resume waits until the window has focus. Games
 * requests such as achievements, leaderboards and sign-in are wrapped in small Runnable classes
 * run on the UI thread, and score and rank results come back through callbacks that call native
 * methods. Key and motion events go first to the HID adapter manager, and the MOGA controller and
 * the Games helper are released in onDestroy.
 */
package com.BelvoNix.BeyondYnthXmas;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import com.bda.controller.Controller;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult;
import com.google.android.gms.games.leaderboard.Leaderboards.SubmitScoreResult;
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.IHidEventAdapter;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import net.hockeyapp.android.CrashManager;

public class BeyondYnthXmas extends Activity implements GameHelper.GameHelperListener {

	/**
	 * The GL surface that is the whole content view; doPause and doResume pause and resume it and
	 * queue native calls onto its render thread.
	 */
	public GLSurfaceView glView;
	/**
	 * Set in onCreate; every static bridge method below dereferences it, so calling them before
	 * onCreate throws NullPointerException.
	 */
	public static BeyondYnthXmas instance;

	/**
	 * Created in onCreate and used only by the Ixrilia runnables on the UI thread.
	 */
	static BYIxriliaSupport ixriliaSupport;

	// custom vibration
	static Vibrator vibrator;

	/**
	 * Holds the application context rather than the activity, so the static reference does not
	 * keep the activity alive; BYhasNetworkConnection returns false while it is still null.
	 */
	private static Context appContext = null;

	// The MOGA controller.
	public Controller controller = null;

	/**
	 * Only cleaned up and cleared in onDestroy here.
	 */
	private BYMogaListener mogaListener = null;

	/**
	 * Static so the static bridge methods can reach it; built once by GPGSetup and dropped in
	 * onDestroy so a re-created activity builds a fresh helper bound to the new instance.
	 */
	static GameHelper gameHelper = null;

	static {
		// Loads the native library when the class is initialised, before any native method below
		// can be called; a missing library throws UnsatisfiedLinkError here.
		System.loadLibrary("beyondynthxmas");
	}

	public BeyondYnthXmas() {

	}

	/**
	 * Scans every network the ConnectivityManager reports and counts only those whose type name is
	 * WIFI or MOBILE, ignoring case; any other type is ignored even when connected. Example: Wi-Fi
	 * disconnected and mobile connected gives false || true, so true.
	 */
	public static boolean BYhasNetworkConnection() {
		if (appContext == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			boolean connectedWifi = false;
			boolean connectedMobile = false;
			for (NetworkInfo netInf : cm.getAllNetworkInfo()) {
				if (netInf.getTypeName().equalsIgnoreCase("WIFI"))
					if (netInf.isConnected())
						connectedWifi = true;
				if (netInf.getTypeName().equalsIgnoreCase("MOBILE"))
					if (netInf.isConnected())
						connectedMobile = true;
			}
			return connectedWifi || connectedMobile;
		}
		return false;

	}

	/**
	 * Kills the app's own process at once, so no onPause, onStop or onDestroy runs afterwards.
	 */
	public static void BYterminate() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/* PAUSE AND RESUME, OVERRIDE METHODS */
	private static boolean paused = false;
	/**
	 * Set when onResume runs without window focus; onWindowFocusChanged then completes the resume.
	 */
	private static boolean resumePending = false;

	/**
	 * Native pause and resume hooks; doPause and doResume run them on the GL render thread, not
	 * the UI thread.
	 */
	static native void nativeOnPause();

	static native void nativeOnResume();

	/**
	 * Tells native code the current sign-in state; called from onStart, the sign-in listener
	 * callbacks and after a sign-out.
	 */
	static native void nativeGPGLogin(boolean state);

	static native void nativeGPGRankReceived(String leaderboard, int place);

	/**
	 * The static paused flag makes repeated calls no-ops, so a second pause does not pause the
	 * audio or the native side twice.
	 */
	private void doPause() {
		if (!paused) {
			paused = true;
			glView.onPause();

			Y2AudioPlayer.interruptAll();
			Y2SoundManagerAndroid.pauseAll();

			// queueEvent runs the native pause on the GL render thread rather than the UI thread.
			instance.glView.queueEvent(new NativePauseRunnable(this));
		}
	}

	/**
	 * Mirror of doPause: only acts while paused, resumes the view and audio, then queues the
	 * native resume on the render thread.
	 */
	private void doResume() {
		if (paused) {
			paused = false;
			glView.onResume();

			Y2AudioPlayer.resumeAll();
			Y2SoundManagerAndroid.resumeAll();

			instance.glView.queueEvent(new NativeResumeRunnable(this));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// instance and appContext must be set before GPGSetup below, which passes instance to the
		// GameHelper constructor.
		instance = this;
		BeyondYnthXmas.appContext = getApplicationContext();

		// requestWindowFeature must come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		glView = new BYGLSurfaceView(this);
		setContentView(glView);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		ixriliaSupport = new BYIxriliaSupport();

		BeyondYnthXmas.GPGSetup();
	}

	@Override
	protected void onDestroy() {

		// Releases the MOGA listener and controller before super.onDestroy; the null checks let
		// this run even if they were never created.
		if (mogaListener != null) {
			mogaListener.cleanup();
		}

		mogaListener = null;

		if (controller != null) {
			controller.exit();
		}
		controller = null;

		// Dropping the static helper lets GPGSetup build a new one on the next onCreate, since it
		// does nothing while the field is non-null.
		if (gameHelper != null) {
			gameHelper = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (controller != null) {
			controller.onPause();
		}

		doPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without window focus the resume waits; onWindowFocusChanged picks it up when focus
		// arrives.
		if (hasWindowFocus()) {
			doResume();
		} else {
			resumePending = true;
		}

		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");

		if (controller != null) {
			controller.onResume();
		}

		// Immersive sticky mode needs API 19, KITKAT; older versions keep only the fullscreen
		// window flag set in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = findViewById(android.R.id.content);
			decorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Right after the helper's onStart, native code is told the helper's sign-in state, so it
		// sees that state on every start.
		if (BeyondYnthXmas.gameHelper != null) {
			BeyondYnthXmas.gameHelper.onStart(this);
			BeyondYnthXmas.nativeGPGLogin(gameHelper.isSignedIn());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the onStart call; this one has no null check, so gameHelper must be set
		// whenever onStop runs.
		BeyondYnthXmas.gameHelper.onStop();
	}

	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		// Forwards every activity result, including those of the achievement and leaderboard
		// screens, to the helper.
		if (gameHelper != null) {
			gameHelper.onActivityResult(request, response, data);
		}
	}

	/**
	 * A URL with a non-empty "v" query parameter is tried as a vnd.youtube intent first; for
	 * example "?v=abc" gives "vnd.youtube:abc". Without the parameter the URL is opened as is, and
	 * a missing handler is only logged.
	 */
	final void __openURL(String url) {
		Uri uri = Uri.parse(url);
		String id = uri.getQueryParameter("v");
		if (id == null || id.isEmpty()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException activityException) {
				/* log the exception */
				Log.w("BY", "Activity for intent not found");
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("vnd.youtube:" + id));
			PackageManager pm = getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			// No activity handles the vnd.youtube intent, so the plain URL is opened instead.
			if (list.size() == 0) {
				intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException activityException) {
					/* log the exception */
					Log.w("BY", "Activity for intent not found");
				}
			} else {
				// At least one activity resolved the vnd.youtube intent above.
				startActivity(intent);
			}
		}
	}

	/**
	 * Converts nanoseconds to seconds as a double, e.g. 2,500,000,000 ns gives 2.5; only
	 * differences between calls mean anything, since the origin of System.nanoTime is arbitrary.
	 */
	public static double getNanoTime() {
		return System.nanoTime() / 1000000000.0;
	}

	public static int load_texture(String filename) {
		return 0;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Completes a resume that onResume postponed; clearing the flag makes later focus changes
		// do nothing here.
		if (hasFocus && resumePending) {
			doResume();
			resumePending = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Back finishes the activity directly, yet the event still falls through to
			// super.onKeyDown below.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// piggy-back on the volume key event,
				// so that there's a (very) short delay before hiding the UI
				handler.postDelayed(hideUiRunnable, 500);
			}
		}
		// Always defers to super, so back and volume keys keep their default handling as well.
		return super.onKeyDown(keyCode, event);
	}

	// Keys and motions of a connected HID controller go to it; the rest go on as before.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return HidEventAdapterManager.getInstance().dispatchKeyEvent(event)
				|| super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return HidEventAdapterManager.getInstance().dispatchGenericMotionEvent(event)
				|| super.dispatchGenericMotionEvent(event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The HID library requests its device check dialog through this id; any other id goes to
		// the default handling.
		if (id == IHidEventAdapter.HID_DEVICE_CHECK_DIALOG_ID) {
			return HidDeviceCheckDialog.create(this);
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Built in a field initialiser, so it holds this activity; onKeyDown posts it after a volume
	 * key.
	 */
	private Runnable hideUiRunnable = new HideSystemUiRunnable(this);

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread's looper.
	 */
	private Handler handler = new Handler();

	/* EXPOSED FUNCTIONS */
	/* IXRILIA */

	public static void ixriliaSetup() {
		// Ixrilia calls are posted to the UI thread and need instance to be set.
		instance.runOnUiThread(new IxriliaSetupRunnable());
	}

	public static void ixriliaStartConnectionProcess() {
		instance.runOnUiThread(new IxriliaConnectRunnable());
	}

	/* GPG */
	public static void GPGAchievementUpdateProgression(String achievement,
			int points) {
		// Drops the update without notice when no helper exists or the player is not signed in.
		if (BeyondYnthXmas.gameHelper != null
				&& BeyondYnthXmas.gameHelper.isSignedIn()) {
			BeyondYnthXmas.instance.runOnUiThread(new AchievementProgressRunnable(achievement,
					points));
		}
	}

	public static boolean GPGIsOnline() {
		if (BeyondYnthXmas.gameHelper != null)
			return BeyondYnthXmas.gameHelper.isSignedIn();
		return false;
	}

	public static void GPGSetup() {
		// Only the first call creates the helper, turns on its debug log and sets it up with the
		// activity, which implements GameHelperListener; later calls do nothing until onDestroy
		// clears the field.
		if (BeyondYnthXmas.gameHelper == null) {
			BeyondYnthXmas.gameHelper = new GameHelper(BeyondYnthXmas.instance,
					GameHelper.CLIENT_GAMES);
			BeyondYnthXmas.gameHelper.enableDebugLog(true);
			BeyondYnthXmas.gameHelper.setup(BeyondYnthXmas.instance);
		}
	}

	public static void GPGOpenAchievements() {
		// The sign-in check happens inside the runnable on the UI thread, not here.
		BeyondYnthXmas.instance.runOnUiThread(new ShowAchievementsRunnable());
	}

	public static void GPGOpenLeaderboards() {
		BeyondYnthXmas.instance.runOnUiThread(new ShowLeaderboardsRunnable());
	}

	public static void GPGSetOnline(boolean online) {
		// Only posts when the requested state differs from the current one, so asking for the
		// state already in force does nothing.
		if (BeyondYnthXmas.gameHelper != null
				&& online != BeyondYnthXmas.gameHelper.isSignedIn()) {
			BeyondYnthXmas.instance.runOnUiThread(new SetOnlineRunnable(online));
		}
	}

	/**
	 * Starts a chain: the score is posted, a success status requests the rank, and the loaded rank
	 * is passed to nativeGPGRankReceived.
	 */
	public static void GPGLeaderboardPostScore(String id, int score) {
		if (BeyondYnthXmas.gameHelper != null
				&& BeyondYnthXmas.gameHelper.isSignedIn()) {
			BeyondYnthXmas.instance.runOnUiThread(new PostScoreRunnable(id,
					score));

		}
	}

	public static void GPGRequestRank(String id) {
		if (BeyondYnthXmas.gameHelper != null
				&& BeyondYnthXmas.gameHelper.isSignedIn()) {
			BeyondYnthXmas.instance.runOnUiThread(new RequestRankRunnable(id));

		}
	}

	@Override
	public void onSignInFailed() {
		// Both listener callbacks pass the sign-in outcome to native code.
		nativeGPGLogin(false);

	}

	@Override
	public void onSignInSucceeded() {
		nativeGPGLogin(true);
	}

	public static boolean isMotorola() {
		// Case-insensitive match on the manufacturer only.
		return android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola");
	}

	public static boolean isAmazonBox() {
		// The manufacturer match ignores case, but the model prefix "AFT" is matched
		// case-sensitively.
		return android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon")
				&& android.os.Build.MODEL.startsWith("AFT");
	}

	public static boolean isTV() {
		// Reads the current UI mode through the instance; false when the service is unavailable.
		UiModeManager uiMgr = (UiModeManager) instance
				.getSystemService(Context.UI_MODE_SERVICE);
		if (uiMgr != null) {
			return uiMgr.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
		}
		return false;
	}

	public static void logLevelComplete(String levelName, int timeSeconds) {

	}

	public static void logSellerClicked(boolean seller) {

	}

	public static void logStoreButtonClicked() {

	}

	public static void phInterstitial() {

	}

	public static void phMoreGames() {

	}

	public static void openURL(String url) {
		// Runs __openURL on the UI thread; instance must be set.
		BeyondYnthXmas.instance.runOnUiThread(new OpenUrlRunnable(url));
	}

	// ///////////////////////////////////////////
	// vibration
	// ///////////////////////////////////////////
	public static boolean canVibrate() {
		if (vibrator != null)
			return true;
		return true;
	}

	public static void vibrate() {
		// Vibrates for 250 ms on the UI thread; nothing happens if no vibrator service was found.
		instance.runOnUiThread(new VibrateRunnable());
	}

	public static boolean isTablet() {
		// Masks out the size bits and compares them with XLARGE, so SCREENLAYOUT_SIZE_LARGE (3)
		// gives false and SCREENLAYOUT_SIZE_XLARGE (4) gives true.
		return (instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Applies the same immersive flags as onResume, but on the decor view; posted 500 ms after a
	 * volume key.
	 */
	static class HideSystemUiRunnable implements Runnable {
		final BeyondYnthXmas activity;

		HideSystemUiRunnable(BeyondYnthXmas activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	/**
	 * Posted through queueEvent, so run executes on the GL render thread.
	 */
	static class NativePauseRunnable implements Runnable {
		final BeyondYnthXmas activity;

		NativePauseRunnable(BeyondYnthXmas activity) {
			this.activity = activity;
		}

		@Override
		public void run() { BeyondYnthXmas.nativeOnPause(); }
	}

	static class NativeResumeRunnable implements Runnable {
		final BeyondYnthXmas activity;

		NativeResumeRunnable(BeyondYnthXmas activity) {
			this.activity = activity;
		}

		@Override
		public void run() { BeyondYnthXmas.nativeOnResume(); }
	}

	static final class VibrateRunnable implements Runnable {
		@Override
		public void run() {
			if (BeyondYnthXmas.vibrator != null)
				BeyondYnthXmas.vibrator.vibrate(250L);
		}
	}

	/**
	 * Carries the URL into a UI-thread call of __openURL.
	 */
	static final class OpenUrlRunnable implements Runnable {
		OpenUrlRunnable(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			BeyondYnthXmas.instance.__openURL(this.url);
		}

		final String url;
	}

	static final class IxriliaSetupRunnable implements Runnable {
		@Override
		public void run() {
			BeyondYnthXmas.ixriliaSupport.openSetup();
		}
	}

	static final class IxriliaConnectRunnable implements Runnable {
		@Override
		public void run() {
			BeyondYnthXmas.ixriliaSupport.startConnectionProcess();
		}
	}

	/**
	 * Sign-in is checked again on the UI thread, since it may change between posting and running;
	 * the screen opens with request code 5001 and its result reaches the helper through
	 * onActivityResult.
	 */
	static final class ShowAchievementsRunnable implements Runnable {
		@Override
		public void run() {
			if ((BeyondYnthXmas.gameHelper != null) && (BeyondYnthXmas.gameHelper.isSignedIn()))
				BeyondYnthXmas.instance.startActivityForResult(Games.Achievements.getAchievementsIntent(BeyondYnthXmas.gameHelper.getApiClient()), 5001);
		}
	}

	static final class ShowLeaderboardsRunnable implements Runnable {
		@Override
		public void run() {
			if ((BeyondYnthXmas.gameHelper != null) && (BeyondYnthXmas.gameHelper.isSignedIn()))
				BeyondYnthXmas.instance.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(BeyondYnthXmas.gameHelper.getApiClient()), 5001);
		}
	}

	/**
	 * true starts the interactive sign-in; false signs out and tells native code 500 ms later that
	 * it is logged out.
	 */
	static final class SetOnlineRunnable implements Runnable {
		SetOnlineRunnable(boolean enable) {
			this.enable = enable;
		}

		@Override
		public void run() {
			if (this.enable) {
				BeyondYnthXmas.gameHelper.beginUserInitiatedSignIn();
			} else {
				BeyondYnthXmas.gameHelper.signOut();
				// The Handler is created on the UI thread, where run executes, so the delayed
				// report runs there too.
				new Handler().postDelayed(new SignedOutRunnable(this)
				, 500L);
			}
		}

		final boolean enable;

		static class SignedOutRunnable implements Runnable {
			final SetOnlineRunnable parent;

			SignedOutRunnable(SetOnlineRunnable parent) {
				this.parent = parent;
			}

			@Override
			public void run() {
				BeyondYnthXmas.nativeGPGLogin(false);
			}
		}
	}

	/**
	 * Increments the named achievement by value steps through the Games API, using the helper's
	 * client.
	 */
	static final class AchievementProgressRunnable implements Runnable {
		AchievementProgressRunnable(String name, int value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public void run() {
			Games.Achievements.increment(BeyondYnthXmas.gameHelper.getApiClient(), this.name, this.value);
		}

		final String name;
		final int value;
	}

	/**
	 * Submits the score with submitScoreImmediate; when the status code is 0, the callback calls
	 * GPGRequestRank for the same board, which checks sign-in again.
	 */
	static final class PostScoreRunnable implements Runnable {
		PostScoreRunnable(String leaderboardId, int score) {
			this.leaderboardId = leaderboardId;
			this.score = score;
		}

		@Override
		public void run() {
			Games.Leaderboards.submitScoreImmediate(BeyondYnthXmas.gameHelper.getApiClient(), this.leaderboardId, this.score).setResultCallback(new RankRequestCallback(this));
		}

		final String leaderboardId;
		final int score;

		static class RankRequestCallback implements ResultCallback {
			final PostScoreRunnable parent;

			RankRequestCallback(PostScoreRunnable parent) {
				this.parent = parent;
			}

			@Override
			public void onResult(Result result) {
				// The generic onResult casts to the concrete result type and hands it to the
				// overload; any other Result type would throw ClassCastException.
				onResult((SubmitScoreResult) result);
			}

			public void onResult(SubmitScoreResult result) {
				if ((result != null) && (result.getStatus().getStatusCode() == 0)) {
					BeyondYnthXmas.GPGRequestRank(this.parent.leaderboardId);
				}
			}
		}
	}

	static final class RequestRankRunnable implements Runnable {
		RequestRankRunnable(String leaderboardId) {
			this.leaderboardId = leaderboardId;
		}

		@Override
		public void run() {
			// Loads the current player's score for the board; the callback passes its rank to
			// native code.
			Games.Leaderboards.loadCurrentPlayerLeaderboardScore(BeyondYnthXmas.gameHelper.getApiClient(), this.leaderboardId, 2, 0).setResultCallback(new RankReceivedCallback(this));
		}

		final String leaderboardId;

		static class RankReceivedCallback implements ResultCallback {
			final RequestRankRunnable parent;

			RankReceivedCallback(RequestRankRunnable parent) {
				this.parent = parent;
			}

			@Override
			public void onResult(Result result) {
				onResult((LoadPlayerScoreResult) result);
			}

			public void onResult(LoadPlayerScoreResult result) {
				if ((result != null) && (result.getStatus().getStatusCode() == 0)
						&& (result.getScore() != null)) {
					// The long value is cast to int and truncated beyond the int range. Nothing is sent to
					// native code if the load fails, has no result or holds no score of the player.
					BeyondYnthXmas.nativeGPGRankReceived(this.parent.leaderboardId, (int) result.getScore().getRank());
				}
			}
		}
	}

	/**
	 * Increments the named achievement by value through the Games API, like
	 * AchievementProgressRunnable.
	 */
	static final class IncrementAchievementRunnable implements Runnable {
		IncrementAchievementRunnable(String name, int value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public void run() {
			Games.Achievements.increment(BeyondYnthXmas.gameHelper.getApiClient(), this.name, this.value);
		}

		final String name;
		final int value;
	}

	/**
	 * Submits the score and, when the status code is 0, requests the rank through GPGRequestRank.
	 */
	static final class SubmitScoreRunnable implements Runnable {
		SubmitScoreRunnable(String leaderboardId, int score) {
			this.leaderboardId = leaderboardId;
			this.score = score;
		}

		@Override
		public void run() {
			Games.Leaderboards.submitScoreImmediate(BeyondYnthXmas.gameHelper.getApiClient(), this.leaderboardId, this.score).setResultCallback(new RankRequestCallback(this));
		}

		final String leaderboardId;
		final int score;

		static class RankRequestCallback implements ResultCallback {
			final SubmitScoreRunnable parent;

			RankRequestCallback(SubmitScoreRunnable parent) {
				this.parent = parent;
			}

			@Override
			public void onResult(Result result) {
				onResult((SubmitScoreResult) result);
			}

			public void onResult(SubmitScoreResult result) {
				if ((result != null) && (result.getStatus().getStatusCode() == 0)) {
					BeyondYnthXmas.GPGRequestRank(this.parent.leaderboardId);
				}
			}
		}
	}

	/**
	 * Loads the current player's score for the board and hands the result to its callback.
	 */
	static final class LoadRankRunnable implements Runnable {
		LoadRankRunnable(String leaderboardId) {
			this.leaderboardId = leaderboardId;
		}

		@Override
		public void run() {
			Games.Leaderboards.loadCurrentPlayerLeaderboardScore(BeyondYnthXmas.gameHelper.getApiClient(), this.leaderboardId, 2, 0).setResultCallback(new RankReceivedCallback(this));
		}

		final String leaderboardId;

		static class RankReceivedCallback implements ResultCallback {
			final LoadRankRunnable parent;

			RankReceivedCallback(LoadRankRunnable parent) {
				this.parent = parent;
			}

			@Override
			public void onResult(Result result) {
				onResult((LoadPlayerScoreResult) result);
			}

			public void onResult(LoadPlayerScoreResult result) {
				if ((result != null) && (result.getStatus().getStatusCode() == 0)) {
					// Passes the rank, cast to int, to native code whenever the load returns
					// status code 0.
					BeyondYnthXmas.nativeGPGRankReceived(this.parent.leaderboardId, (int) result.getScore().getRank());
				}
			}
		}
	}

}
