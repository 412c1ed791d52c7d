/*
 * Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api), which is
 * not served here. The stand-in's calls finish at once, so the callback is told as it is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<R> callback) {
		callback.onResult(result);
	}
}
