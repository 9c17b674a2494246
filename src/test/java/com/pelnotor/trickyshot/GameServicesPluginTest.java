/*
 * Checks the games-services plug-in: sign-in through its own GameServicesActivity, score and
 * achievement calls, the games screens, sign-out and connection failures. Sign-in shows in three
 * places, all checked: isLogged, the games client's connection, and the "gplus-logged" preference
 * that a new run's init reads to decide whether to connect. Nothing starts GameServicesActivity by
 * itself here. startOwnActivity takes the intent the plug-in started from the game's activity,
 * checks its MODE extra and builds the activity from it, so each step of a login must be driven in
 * order.
 */
package com.pelnotor.trickyshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class GameServicesPluginTest extends PluginTestCase {
	/**
	 * The preference under which the plug-in remembers a sign-in across runs. These tests read and
	 * write it directly.
	 */
	private static final String KEY_LOGGED = "gplus-logged";

	private static GameServicesPlugin plugin() {
		return GameServicesPlugin.instance();
	}

	@Test
	public void initConnectsOnlyAfterARunThatEndedSignedIn() throws Exception {
		// Without the flag, a fresh init must not connect. idle lets any queued work run before
		// the check.
		plugin().init();
		idle();
		assertFalse(plugin().getGamesClient().isConnected());
		assertFalse(plugin().isLogged());

		gamePreferences().edit().putBoolean(KEY_LOGGED, true).commit();
		newRun();
		ShadowLog.clear();
		plugin().init();
		idle();
		assertTrue(plugin().isLogged());
		// "created" then "connect": init builds the client and, because the flag is set, connects
		// it, still telling Unity nothing.
		assertEquals(Arrays.asList("created", "connect"), logs("GamesClient"));
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void loginSignsInWithAProgressDialogAndIsRemembered() {
		plugin().init();
		plugin().startLoginProcess();
		// startLoginProcess starts GameServicesActivity in "login" mode. Building that activity
		// must finish it, show and dismiss a ProgressDialog, sign in and send Unity
		// ShowLeaderBoard.
		Activity login = startOwnActivity("login");
		assertTrue(login.isFinishing());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && shadowOf(progress).hasBeenDismissed());
		assertTrue(plugin().isLogged());
		assertEquals(Arrays.asList("SocialManager.ShowLeaderBoard(unused)"), unityMessages());
		assertTrue(gamePreferences().getBoolean(KEY_LOGGED, false));
	}

	@Test
	public void scoresAndAchievementsReachTheClientOnlyWhileSignedIn() {
		plugin().init();
		sendScoreAndAchievements();
		// Before sign-in only the client's creation is logged, so none of the three calls reached
		// the client.
		assertEquals(Arrays.asList("created"), logs("GamesClient"));

		signIn();
		ShadowLog.clear();
		sendScoreAndAchievements();
		// After sign-in each call reaches the client once, in call order, with its arguments.
		assertEquals(Arrays.asList("submitScore board-1 1200", "unlockAchievement first-goal",
				"incrementAchievement ten-goals by 2"), logs("GamesClient"));
	}

	@Test
	public void gamesScreensStartForAResultOnlyWhileSignedIn() {
		plugin().init();
		plugin().showLeaderboard("board-1");
		plugin().showAchievementPage();
		// Neither screen may start before sign-in.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		signIn();
		plugin().showLeaderboard("board-1");
		ShadowActivity.IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
		// The leaderboard screen is started with RC_LEAD_AC. Its result comes back through
		// MainActivity.onActivityResult, which hands it to this plug-in.
		assertEquals(GameServicesPlugin.RC_LEAD_AC, board.requestCode);
		assertEquals("board-1", board.intent.getStringExtra(GamesClient.EXTRA_LEADERBOARD_ID));
		plugin().showAchievementPage();
		assertEquals(GamesClient.ACTION_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		plugin().showAllLeaderboards();
		// All leaderboards open from GameServicesActivity in "showAllLeaderboards" mode.
		// Cancelling that screen must finish the activity and keep the sign-in.
		Activity screens = startOwnActivity("showAllLeaderboards");
		ShadowActivity.IntentForResult all = shadowOf(screens).getNextStartedActivityForResult();
		assertEquals(GamesClient.ACTION_ALL_LEADERBOARDS, all.intent.getAction());
		shadowOf(screens).receiveResult(all.intent, Activity.RESULT_CANCELED, null);
		assertTrue(screens.isFinishing());
		assertTrue(plugin().isLogged());
	}

	@Test
	public void aGamesScreenAskingForAReconnectSignsOut() {
		signIn();
		plugin().showLeaderboard("board-1");
		// Answers the leaderboard screen with result code 10001. After the queued work runs, the
		// plug-in must be signed out in all three places.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 10001, null);
		idle();
		assertFalse(plugin().isLogged());
		assertFalse(plugin().getGamesClient().isConnected());
		assertFalse(gamePreferences().getBoolean(KEY_LOGGED, true));
	}

	@Test
	public void signOutAndLogoutDisconnectAndAreRemembered() {
		signIn();
		// signOut shows a dialog at once. The sign-out is only complete after idle runs the queued
		// work.
		plugin().signOut();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle();
		assertSignedOut();

		signIn();
		// runLogout needs the same idle and must end in the same state.
		plugin().runLogout();
		idle();
		assertSignedOut();
	}

	@Test
	public void reconnectClientsReconnectsAConnectedClient() {
		signIn();
		ShadowLog.clear();
		// Reconnecting a connected client logs exactly one more connect, keeps the sign-in and
		// leaves no dialog showing.
		plugin().reconnectClients(GameServicesPlugin.CLIENT_GAMES);
		idle();
		assertEquals(Arrays.asList("connect"), logs("GamesClient"));
		assertTrue(plugin().isLogged());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aLostConnectionResetsTheSignIn() {
		signIn();
		// onDisconnected must clear both the in-memory and the stored sign-in without any idle.
		plugin().onDisconnected();
		assertFalse(plugin().isLogged());
		assertFalse(gamePreferences().getBoolean(KEY_LOGGED, true));
	}

	@Test
	public void aFailureTheUserDidNotStartIsKeptForTheirLogin() {
		plugin().init();
		// A failure with no user login under way starts nothing, but it is kept. The next login's
		// GameServicesActivity then starts a second one in "resolve" mode, and that activity sends
		// an intent sender with RC_RESOLVE.
		plugin().onConnectionFailed(signInRequired());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(gamePreferences().getBoolean(KEY_LOGGED, true));

		plugin().startLoginProcess();
		startOwnActivity("login");
		Activity resolve = startOwnActivity("resolve");
		assertEquals(GameServicesPlugin.RC_RESOLVE, shadowOf(resolve).getLastIntentSenderRequest().requestCode);
	}

	@Test
	public void aFailureDuringTheUsersLoginIsResolvedAtOnce() {
		plugin().init();
		// Once beginUserInitiatedSignIn has run, the same failure starts the "resolve" activity
		// straight away.
		plugin().beginUserInitiatedSignIn(activity);
		plugin().onConnectionFailed(signInRequired());
		assertEquals("resolve", shadowOf(activity).getNextStartedActivity().getStringExtra("MODE"));
	}

	@Test
	public void aResolvedFailureRetriesAndAnUnresolvedOneGivesUp() {
		Activity resolve = failAfterASignInThenLogin();
		// RESULT_OK for RC_RESOLVE retries the sign-in: the resolve activity finishes and, after
		// idle, the plug-in is signed in.
		shadowOf(resolve).callOnActivityResult(GameServicesPlugin.RC_RESOLVE, Activity.RESULT_OK, null);
		idle();
		assertTrue(resolve.isFinishing());
		assertTrue(plugin().isLogged());

		resolve = failAfterASignInThenLogin();
		// Any other result shows an "Unknown error" alert and leaves the plug-in signed out with
		// the flag false.
		shadowOf(resolve).callOnActivityResult(GameServicesPlugin.RC_RESOLVE, Activity.RESULT_CANCELED, null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unknown error", shadowOf(error).getMessage().toString());
		assertTrue(error.isShowing());
		assertFalse(plugin().isLogged());
		assertFalse(gamePreferences().getBoolean(KEY_LOGGED, true));
	}

	/** A failure after the user signed in and out, then the user's login: the resolve screen. */
	private Activity failAfterASignInThenLogin() {
		// signOut is idled so its queued work has ended before the failure arrives.
		signIn();
		plugin().signOut();
		idle();
		plugin().onConnectionFailed(signInRequired());
		plugin().startLoginProcess();
		startOwnActivity("login");
		return startOwnActivity("resolve");
	}

	private ConnectionResult signInRequired() {
		// The result carries a PendingIntent for a plain "sign-in" action. The tests only check
		// that it is sent with RC_RESOLVE, not where it leads.
		return new ConnectionResult(4, PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE));
	}

	private void signIn() {
		plugin().init();
		plugin().startLoginProcess();
		startOwnActivity("login");
		// idle runs the queued work so that the sign-in has completed before isLogged is asserted.
		idle();
		assertTrue(plugin().isLogged());
	}

	/** Starts GameServicesActivity as Android does when the plug-in asks for it. */
	private Activity startOwnActivity(String mode) {
		// Each call consumes one start recorded on the game's activity. A MODE mismatch fails the
		// test before anything is built.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(mode, intent.getStringExtra("MODE"));
		// setup takes the activity through creation to resumed and visible, so the work its
		// onCreate does for that mode happens here.
		return Robolectric.buildActivity(GameServicesActivity.class, intent).setup().get();
	}

	private void sendScoreAndAchievements() {
		plugin().submitScore("board-1", 1200);
		plugin().unlockAchievement("first-goal");
		plugin().unlockIncrementalAchievement("ten-goals", 2);
	}

	/**
	 * All three places where the sign-in shows must agree that it is gone.
	 */
	private void assertSignedOut() {
		assertFalse(plugin().isLogged());
		assertFalse(plugin().getGamesClient().isConnected());
		assertFalse(gamePreferences().getBoolean(KEY_LOGGED, true));
	}
}
