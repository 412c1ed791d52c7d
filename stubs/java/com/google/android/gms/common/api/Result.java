/*
 * Stand-in for Google Play services' Result (com.google.android.gms.common.api), which is not
 * served here: what a call's outcome carries, its status.
 */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
