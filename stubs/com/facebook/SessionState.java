/*
 * Stand-in for Facebook's com.facebook.SessionState (a sign-in service): the states a Session
 * reports to its callbacks.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
