/*
 * Stand-in for Google Play games services' com.google.android.gms.games.OnSignOutCompleteListener
 * (a sign-in service).
 */
package com.google.android.gms.games;

public interface OnSignOutCompleteListener {
	void onSignOutComplete();
}
