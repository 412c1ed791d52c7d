/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which is
 * not served here. Connecting signs in the device's one local player; nothing goes to a server.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
	private boolean connected = false;

	public void connect() {
		// Unlike Play services, this connects synchronously.
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The signed-in player, under whom scores are kept. */
	public String getPlayerId() {
		return "local";
	}
}
