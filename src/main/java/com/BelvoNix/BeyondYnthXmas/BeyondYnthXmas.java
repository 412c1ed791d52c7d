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
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.IHidEventAdapter;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import net.hockeyapp.android.CrashManager;

public class BeyondYnthXmas extends Activity implements GameHelper.GameHelperListener {

	public GLSurfaceView glView;
	public static BeyondYnthXmas instance;

	static BYIxriliaSupport ixriliaSupport;

	// custom vibration
	static Vibrator vibrator;

	private static Context appContext = null;

	// The MOGA controller.
	public Controller controller = null;

	private BYMogaListener mogaListener = null;

	static GameHelper gameHelper = null;

	static {
		System.loadLibrary("beyondynthxmas");
	}

	public BeyondYnthXmas() {

	}

	/**
	 * Reports true only when a network of type WIFI or MOBILE is connected; other types such as
	 * Ethernet are ignored. Returns false before onCreate has stored the application context.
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

	public static void BYterminate() {
		// Kills the whole process at once, so no lifecycle callbacks such as onPause or onDestroy
		// run afterwards.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/* PAUSE AND RESUME, OVERRIDE METHODS */
	private static boolean paused = false;
	private static boolean resumePending = false;

	static native void nativeOnPause();

	static native void nativeOnResume();

	static native void nativeGPGLogin(boolean state);

	static native void nativeGPGRankReceived(String leaderboard, int place);

	/**
	 * The paused flag makes this idempotent, so a second pause without a resume in between does
	 * nothing.
	 */
	private void doPause() {
		if (!paused) {
			paused = true;
			glView.onPause();

			Y2AudioPlayer.interruptAll();
			Y2SoundManagerAndroid.pauseAll();

			// The native pause is queued onto the GL thread, so native code is told on the thread
			// that renders.
			instance.glView.queueEvent(new BeyondYnthXmas$2(this));
		}
	}

	/**
	 * Undoes doPause only if a pause is recorded; a repeated resume does nothing.
	 */
	private void doResume() {
		if (paused) {
			paused = false;
			glView.onResume();

			Y2AudioPlayer.resumeAll();
			Y2SoundManagerAndroid.resumeAll();

			instance.glView.queueEvent(new BeyondYnthXmas$3(this));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The static instance must be set before GPGSetup, which passes it to GameHelper.
		instance = this;
		BeyondYnthXmas.appContext = getApplicationContext();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		glView = new BYGLSurfaceView(this);
		setContentView(glView);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		ixriliaSupport = new BYIxriliaSupport();

		// Runs last because GameHelper is built from the static instance set above. If a helper
		// already exists from an earlier activity, it is kept.
		BeyondYnthXmas.GPGSetup();
	}

	@Override
	protected void onDestroy() {

		if (mogaListener != null) {
			mogaListener.cleanup();
		}

		mogaListener = null;

		if (controller != null) {
			controller.exit();
		}
		controller = null;

		// Clearing the static helper means a recreated activity builds a new one in GPGSetup.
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

		// The controller is paused before the game itself.
		doPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A resume without window focus is deferred until onWindowFocusChanged reports focus, so
		// the game does not restart behind something that still covers it.
		if (hasWindowFocus()) {
			doResume();
		} else {
			resumePending = true;
		}

		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");

		if (controller != null) {
			controller.onResume();
		}

		// The immersive sticky flags exist only from API 19, so older devices keep just the
		// fullscreen window flag.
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

		if (BeyondYnthXmas.gameHelper != null) {
			BeyondYnthXmas.gameHelper.onStart(this);
			// Tells native code the current sign-in state each time the activity starts.
			BeyondYnthXmas.nativeGPGLogin(gameHelper.isSignedIn());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unlike onStart, this has no null check, so it assumes GPGSetup has already run.
		BeyondYnthXmas.gameHelper.onStop();
	}

	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		if (gameHelper != null) {
			gameHelper.onActivityResult(request, response, data);
		}
	}

	/**
	 * A link with a non-empty "v" query parameter is opened in an app that handles vnd.youtube, if
	 * one is installed. Otherwise the original link is opened as a plain view intent. If no
	 * activity can take it, only a warning is logged.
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
			// With no match for the vnd.youtube scheme, the code falls back to the original link.
			if (list.size() == 0) {
				intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException activityException) {
					/* log the exception */
					Log.w("BY", "Activity for intent not found");
				}
			} else {
				startActivity(intent);
			}
		}
	}

	public static double getNanoTime() {
		// Converts nanoseconds to seconds as a double; for example, 2500000000 ns gives 2.5. The
		// value is only useful as a difference between two calls.
		return System.nanoTime() / 1000000000.0;
	}

	public static int load_texture(String filename) {
		return 0;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Completes a resume that onResume deferred because the window had no focus.
		if (hasFocus && resumePending) {
			doResume();
			resumePending = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity only on API 19 and later. The event is still passed to super
		// afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// piggy-back on the volume key event,
				// so that there's a (very) short delay before hiding the UI
				handler.postDelayed(hideUiRunnable, 500);
			}
		}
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
		if (id == IHidEventAdapter.HID_DEVICE_CHECK_DIALOG_ID) {
			return HidDeviceCheckDialog.create(this);
		}
		return super.onCreateDialog(id);
	}

	private Runnable hideUiRunnable = new BeyondYnthXmas$1(this);

	private Handler handler = new Handler();

	/* EXPOSED FUNCTIONS */
	/* IXRILIA */

	public static void ixriliaSetup() {
		instance.runOnUiThread(new BeyondYnthXmas$6());
	}

	public static void ixriliaStartConnectionProcess() {
		instance.runOnUiThread(new BeyondYnthXmas$7());
	}

	/* GPG */
	public static void GPGAchievementUpdateProgression(String achievement,
			int points) {
		// Does nothing unless the user is signed in. The calls are posted to the UI thread because
		// native code may call from other threads.
		if (BeyondYnthXmas.gameHelper != null
				&& BeyondYnthXmas.gameHelper.isSignedIn()) {
			BeyondYnthXmas.instance.runOnUiThread(new BeyondYnthXmas$11(achievement,
					points));
		}
	}

	public static boolean GPGIsOnline() {
		if (BeyondYnthXmas.gameHelper != null)
			return BeyondYnthXmas.gameHelper.isSignedIn();
		return false;
	}

	public static void GPGSetup() {
		if (BeyondYnthXmas.gameHelper == null) {
			BeyondYnthXmas.gameHelper = new GameHelper(BeyondYnthXmas.instance,
					GameHelper.CLIENT_GAMES);
			// The helper is created only once while the static field is null.
			BeyondYnthXmas.gameHelper.enableDebugLog(true);
			BeyondYnthXmas.gameHelper.setup(BeyondYnthXmas.instance);
		}
	}

	public static void GPGOpenAchievements() {
		BeyondYnthXmas.instance.runOnUiThread(new BeyondYnthXmas$8());
	}

	public static void GPGOpenLeaderboards() {
		BeyondYnthXmas.instance.runOnUiThread(new BeyondYnthXmas$9());
	}

	public static void GPGSetOnline(boolean online) {
		// Acts only when the requested state differs from the current sign-in state.
		if (BeyondYnthXmas.gameHelper != null
				&& online != BeyondYnthXmas.gameHelper.isSignedIn()) {
			BeyondYnthXmas.instance.runOnUiThread(new BeyondYnthXmas$10(online));
		}
	}

	public static void GPGLeaderboardPostScore(String id, int score) {
		if (BeyondYnthXmas.gameHelper != null
				&& BeyondYnthXmas.gameHelper.isSignedIn()) {
			BeyondYnthXmas.instance.runOnUiThread(new BeyondYnthXmas$12(id,
					score));

		}
	}

	public static void GPGRequestRank(String id) {
		if (BeyondYnthXmas.gameHelper != null
				&& BeyondYnthXmas.gameHelper.isSignedIn()) {
			BeyondYnthXmas.instance.runOnUiThread(new BeyondYnthXmas$13(id));

		}
	}

	@Override
	public void onSignInFailed() {
		nativeGPGLogin(false);

	}

	@Override
	public void onSignInSucceeded() {
		nativeGPGLogin(true);
	}

	public static boolean isMotorola() {
		return android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola");
	}

	public static boolean isAmazonBox() {
		return android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon")
				&& android.os.Build.MODEL.startsWith("AFT");
	}

	public static boolean isTV() {
		// Throws if called before onCreate has set instance.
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
		BeyondYnthXmas.instance.runOnUiThread(new BeyondYnthXmas$5(url));
	}

	// ///////////////////////////////////////////
	// vibration
	// ///////////////////////////////////////////
	public static boolean canVibrate() {
		// Returns true on both branches, so callers always get true.
		if (vibrator != null)
			return true;
		return true;
	}

	public static void vibrate() {
		instance.runOnUiThread(new BeyondYnthXmas$4());
	}

	public static boolean isTablet() {
		// SIZE_XLARGE is the largest size bucket, so only xlarge screens count as tablets.
		return (instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static Context getAppContext() {
		return appContext;
	}

}
