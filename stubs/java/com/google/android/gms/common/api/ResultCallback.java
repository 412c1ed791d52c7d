/*
 * Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api), which is
 * not served here: told the result of a PendingResult.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
