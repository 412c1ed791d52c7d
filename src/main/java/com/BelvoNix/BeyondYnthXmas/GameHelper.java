package com.BelvoNix.BeyondYnthXmas;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

// Signs the player in and out of Play games services for the activity and keeps the connection
// open while the activity is started.
public class GameHelper {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static final int CLIENT_GAMES = 1;

	private final GoogleApiClient apiClient = new GoogleApiClient();
	private GameHelperListener listener = null;
	private boolean debugLog = false;

	// Set once the user has asked to sign in, and cleared by signOut, so onStart reconnects only
	// a player who has not signed out.
	private boolean connectOnStart = false;

	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	public void onStart(Activity activity) {
		if (connectOnStart) {
			connect();
		}
	}

	public void onStop() {
		apiClient.disconnect();
	}

	// Signing in needs no resolution screen here, so no activity result concerns it.
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
	}

	public boolean isSignedIn() {
		return apiClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		connectOnStart = true;
		connect();
	}

	public void signOut() {
		connectOnStart = false;
		apiClient.disconnect();
		log("signed out");
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	private void connect() {
		apiClient.connect();
		if (apiClient.isConnected()) {
			log("signed in");
			listener.onSignInSucceeded();
		} else {
			log("sign-in failed");
			listener.onSignInFailed();
		}
	}

	private void log(String message) {
		if (debugLog) {
			Log.d("GameHelper", message);
		}
	}
}
