/*
 * Stand-in for HockeyApp's CrashManager (net.hockeyapp.android): the served HockeySDK rejects the
 * game's placeholder app id, and its crash reports go to a server that can't be had. Registering
 * only notes the app id in the log.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {
	public static void register(Context context, String appIdentifier) {
		Log.i("CrashManager", "crash reporting registered for " + appIdentifier);
	}
}
