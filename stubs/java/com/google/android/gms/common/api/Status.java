/*
 * Stand-in for Google Play services' Status (com.google.android.gms.common.api), which is not
 * served here. Status code 0 is success.
 */
package com.google.android.gms.common.api;

public final class Status {
	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
