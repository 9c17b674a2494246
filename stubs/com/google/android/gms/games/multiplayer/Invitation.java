/*
 * Stand-in for Google Play games services' com.google.android.gms.games.multiplayer.Invitation
 * (a game's server): an invitation a game may be launched with.
 */
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {
	String getInvitationId();
}
