package com.pelnotor.trickyshot;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. The login and games screens answer it, so it hands their results on to
 * the plug-ins that started them.
 */
public class MainActivity extends UnityPlayerActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both plug-ins, whatever its request code, after Unity's own
		// handling.
		FBPlugin.instance().onActivityResult(this, requestCode, resultCode, data);
		GameServicesPlugin.instance().onActivityResult(requestCode, resultCode, data);
	}
}
