/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the host engine), not shipped with the
 * plug-ins. It holds the game's activity and logs each message sent to a game object.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String parameter) {
		Log.i("Unity", gameObject + "." + method + "(" + parameter + ")");
	}
}
