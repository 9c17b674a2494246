/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (a
 * sign-in service): the services are always there, and it has no error dialogs of its own.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		// This is null even for errors where the real one builds a dialog.
		return null;
	}
}
