/*
 * Stand-in for Facebook's com.facebook.Session (a sign-in service), not shipped with the plug-ins.
 * Logging in starts a login screen for a result on the request's activity; the screen's result,
 * handed to onActivityResult, opens the session with the "access_token" it carries, or fails it.
 * The token is cached in the app's SharedPreferences, as the real session caches it, so that
 * openActiveSession can restore it without a login screen.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";
	public static final int LOGIN_REQUEST_CODE = 0xfb;
	private static final String CACHE_NAME = "com.facebook.Session.cache";
	private static final String CACHE_TOKEN = "token";

	private static Session activeSession;

	private final Context context;
	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private AuthorizationRequest pendingRequest;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	static class AuthorizationRequest {
		final Activity activity;
		List<String> permissions;
		StatusCallback callback;
		final SessionState grantedState;

		AuthorizationRequest(Activity activity, List<String> permissions, SessionState grantedState) {
			this.activity = activity;
			this.permissions = permissions;
			this.grantedState = grantedState;
		}
	}

	public static class OpenRequest extends AuthorizationRequest {
		public OpenRequest(Activity activity) {
			super(activity, new ArrayList<String>(), SessionState.OPENED);
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest extends AuthorizationRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			super(activity, permissions, SessionState.OPENED_TOKEN_UPDATED);
		}
	}

	Session(Context context, String applicationId) {
		this.context = context.getApplicationContext();
		this.applicationId = applicationId;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens a session from the cached token and tells the callback OPENED, or returns null when
	 * no token is cached. The plug-in never allows a login screen here.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		String token = cache(activity).getString(CACHE_TOKEN, null);
		if (token == null) {
			return null;
		}
		Session session = new Session(activity, null);
		setActiveSession(session);
		session.addCallback(callback);
		session.accessToken = token;
		session.setState(SessionState.OPENED, null);
		return session;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		// Facebook's Session throws if it is already opened or has a request pending; this one
		// starts another login and drops the pending request.
		startLogin(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		// Facebook's Session throws when no session is open; this one starts a login screen in any
		// state.
		startLogin(request);
	}

	private void startLogin(AuthorizationRequest request) {
		pendingRequest = request;
		Intent intent = new Intent(LOGIN_ACTION);
		intent.putExtra("app_id", applicationId);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions));
		request.activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	/**
	 * Takes the login screen's result: RESULT_OK with an "access_token" extra grants the pending
	 * request; an "error" extra fails it with that error; any other result fails the login.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || pendingRequest == null) {
			return false;
		}
		AuthorizationRequest request = pendingRequest;
		pendingRequest = null;
		String token = data != null ? data.getStringExtra("access_token") : null;
		String error = data != null ? data.getStringExtra("error") : null;
		if (error == null && resultCode == Activity.RESULT_OK && token != null) {
			accessToken = token;
			cache(context).edit().putString(CACHE_TOKEN, token).commit();
			setState(request.grantedState, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, error != null ? new Exception(error) : null);
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		cache(context).edit().remove(CACHE_TOKEN).commit();
		accessToken = null;
		setState(SessionState.CLOSED, null);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}

	private static SharedPreferences cache(Context context) {
		return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
	}
}
