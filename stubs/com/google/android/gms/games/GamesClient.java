/*
 * Stand-in for Google Play games services' com.google.android.gms.games.GamesClient (a sign-in
 * service and a game's server), not shipped with the plug-ins. It connects at once, reporting
 * to its callbacks on the main looper as the real client does; scores and achievements are
 * logged instead of sent, and the games screens are intents naming the screen.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

public class GamesClient {
	public static final String ACTION_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
	private static final String TAG = "GamesClient";

	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected = false;

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			// The context and failed listener are dropped, so no connection failure is ever
			// reported.
			this.callbacks = callbacks;
		}

		/**
		 * Popup gravity and the scopes below are ignored here.
		 */
		public Builder setGravityForPopups(int gravity) {
			return this;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public GamesClient create() {
			return new GamesClient(callbacks);
		}
	}

	GamesClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
		Log.i(TAG, "created");
	}

	/** Connects, and reports it on the main looper, again when already connected (a rebind). */
	public void connect() {
		Log.i(TAG, "connect");
		connected = true;
		handler.post(new Runnable() {
			public void run() {
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		Log.i(TAG, "disconnect");
		connected = false;
		callbacks.onDisconnected();
	}

	public void reconnect() {
		connect();
	}

	public boolean isConnected() {
		return connected;
	}

	public void signOut(final OnSignOutCompleteListener listener) {
		Log.i(TAG, "signOut");
		handler.post(new Runnable() {
			public void run() {
				listener.onSignOutComplete();
			}
		});
	}

	public void submitScore(String leaderboardId, long score) {
		Log.i(TAG, "submitScore " + leaderboardId + " " + score);
	}

	public void unlockAchievement(String achievementId) {
		Log.i(TAG, "unlockAchievement " + achievementId);
	}

	public void incrementAchievement(String achievementId, int numSteps) {
		Log.i(TAG, "incrementAchievement " + achievementId + " by " + numSteps);
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		return new Intent(ACTION_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent(ACTION_ALL_LEADERBOARDS);
	}

	public Intent getAchievementsIntent() {
		return new Intent(ACTION_ACHIEVEMENTS);
	}
}
