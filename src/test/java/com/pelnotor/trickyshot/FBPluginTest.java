/*
 * Checks the Facebook plug-in's login, logout and session restore. The login screen's result is
 * played back into the activity, then the Unity messages logged under the "Unity" tag and the
 * "logged" flag in the activity's preferences are read. Login takes two screens in a row, read
 * permissions and then publish permissions, and only the second one reports to Unity.
 */
package com.pelnotor.trickyshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

public class FBPluginTest extends PluginTestCase {

	@Test
	public void loginAsksReadThenPublishPermissionsAndRemembersIt() {
		FBPlugin.instance().init("app-1");
		FBPlugin.instance().startLogin();
		// An OK from the first screen must start the second screen at once and tell Unity nothing.
		// The publish screen's token is the one that gets reported.
		Intent read = finishLoginScreen(Activity.RESULT_OK, "READ-TOKEN");
		assertEquals(Arrays.asList("user_relationships", "user_photos", "read_friendlists"),
				read.getStringArrayListExtra("permissions"));
		assertTrue(unityMessages().isEmpty());

		Intent publish = finishLoginScreen(Activity.RESULT_OK, "PUBLISH-TOKEN");
		assertEquals(Collections.singletonList("publish_stream"), publish.getStringArrayListExtra("permissions"));
		assertEquals(Arrays.asList("FacebookManager.OnLoginSuccess(PUBLISH-TOKEN)"), unityMessages());
		assertTrue(FBPlugin.instance().isSessionValid());
		assertTrue(gamePreferences().getBoolean("logged", false));
	}

	@Test
	public void cancelledOrFailedLoginIsReportedAsALoginFailure() {
		FBPlugin.instance().init("app-1");
		FBPlugin.instance().startLogin();
		// A cancel with no "error" extra gives the fixed text "Login Failed". The second attempt
		// below shows that an "error" extra's text is passed on instead.
		finishLoginScreen(Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("FacebookManager.OnLoginFailed(Login Failed)"), unityMessages());
		assertFalse(FBPlugin.instance().isSessionValid());
		assertFalse(gamePreferences().getBoolean("logged", true));

		// Clears the first failure so the assertion below sees only the message from the second
		// attempt.
		ShadowLog.clear();
		FBPlugin.instance().startLogin();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent().putExtra("error", "No network"));
		assertEquals(Arrays.asList("FacebookManager.OnLoginFailed(No network)"), unityMessages());
	}

	@Test
	public void initRestoresTheSessionOfARunThatEndedLoggedIn() throws Exception {
		// login leaves "logged" true in the preferences, and newRun drops the plug-in singletons
		// but keeps the preferences. So init alone must report the earlier run's publish token and
		// start no login screen.
		login();
		newRun();
		ShadowLog.clear();

		FBPlugin.instance().init("app-1");
		assertEquals(Arrays.asList("FacebookManager.OnLoginSuccess(PUBLISH-TOKEN)"), unityMessages());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(FBPlugin.instance().isSessionValid());
	}

	@Test
	public void initWithARememberedLoginButNoCachedTokenFails() {
		// The flag alone, with nothing else left behind by a login, makes init fail with "None
		// Valid Session".
		gamePreferences().edit().putBoolean("logged", true).commit();
		FBPlugin.instance().init("app-1");
		assertEquals(Arrays.asList("FacebookManager.OnLoginFailed(None Valid Session)"), unityMessages());
	}

	@Test
	public void initWipesTheStoredAccessTokenAndStaysQuietAfterALogout() {
		// With "logged" false, init removes a stored "access_token" entry and sends Unity nothing.
		gamePreferences().edit().putString("access_token", "OLD").putBoolean("logged", false).commit();
		FBPlugin.instance().init("app-1");
		assertNull(gamePreferences().getString("access_token", null));
		assertTrue(unityMessages().isEmpty());
		assertFalse(FBPlugin.instance().isSessionValid());
	}

	@Test
	public void logoutClosesTheSessionAndIsRemembered() {
		login();
		// Clears the login's messages. contains is used, not equals, so only the presence of
		// OnLogout is checked.
		ShadowLog.clear();

		FBPlugin.instance().runLogout();
		assertTrue(unityMessages().contains("FacebookManager.OnLogout()"));
		assertFalse(FBPlugin.instance().isSessionValid());
		assertFalse(gamePreferences().getBoolean("logged", true));
	}

	@Test
	public void logoutWithoutASessionFails() {
		FBPlugin.instance().runLogout();
		// The failure is only asserted after the main looper has run its queued work. The
		// successful logout above is checked without idling.
		idle();
		assertEquals(Arrays.asList("FacebookManager.OnLogoutError(Logout Failed)"), unityMessages());
	}

	private void login() {
		FBPlugin.instance().init("app-1");
		FBPlugin.instance().startLogin();
		finishLoginScreen(Activity.RESULT_OK, "READ-TOKEN");
		finishLoginScreen(Activity.RESULT_OK, "PUBLISH-TOKEN");
	}

	/** The user ends the login screen the plug-in started; returns the screen's intent. */
	private Intent finishLoginScreen(int resultCode, String token) {
		// Takes the next screen started for a result and requires a Session.LOGIN_ACTION screen.
		// It then answers with the given code and an "access_token" extra; a null token still
		// sends an Intent carrying that extra.
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Session.LOGIN_ACTION, screen.intent.getAction());
		shadowOf(activity).receiveResult(screen.intent, resultCode, new Intent().putExtra("access_token", token));
		return screen.intent;
	}
}
