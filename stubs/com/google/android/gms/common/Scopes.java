/*
 * Stand-in for Google Play services' com.google.android.gms.common.Scopes (a sign-in service).
 */
package com.google.android.gms.common;

public class Scopes {
	public static final String GAMES = "https://www.googleapis.com/auth/games";
}
