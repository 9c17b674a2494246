/*
 * Facebook login bridge for a Unity game, built on the Facebook SDK's Session API, that reports
 * results through UnitySendMessage to the "FacebookManager" object. Login runs in two phases.
 * startLogin opens the session for read permissions with readRequest set, and when the status
 * callback sees that flag on OPENED it requests publish permissions; the next OPENED callback
 * sends the access token as OnLoginSuccess. A "logged" flag in the activity's preferences records
 * each outcome, so that init can reopen a cached session without UI on the next launch. The host
 * activity must forward onActivityResult so that the session can finish its dialogs.
 */
package com.pelnotor.trickyshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.OpenRequest;
import com.facebook.SessionState;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FBPlugin implements Session.StatusCallback
{
	public static final String PREFS_NAME = "Fbpluginstate";
	private static String TAG = "FBPlugin";
	private static String targetGO = "FacebookManager";
	
	private Session mSession;
	private Handler mHandler;
	private String mAppId;

	/**
	 * Requested in the read phase; mWritePerms is requested once that phase has opened the
	 * session.
	 */
	private String[] mReqPerms = {"user_relationships", "user_photos", "read_friendlists"};
	private String[] mWritePerms = {"publish_stream"};

	private Class mUnityPlayer;
	private Field mUnityPlayerActivity;
	private Method mUnitySendMessageMethod;
	
	/**
	 * True only between readLogin and the first OPENED callback or a failure, and tells the
	 * callback which phase just ended.
	 */
	private boolean readRequest = false;

	private static FBPlugin mSingleton = null;

	/**
	 * Status callback registered on each session this class opens or restores; it runs on every
	 * state change, so it can be called several times during one login.
	 */
	@Override
	public void call(Session session, final SessionState state, Exception exception) {
		
		Log.d(TAG, "Facebook callback call called! state = " + state);

		// Any error ends the flow: the phase flag is cleared, Unity gets OnLoginFailed with the
		// message, and logged is stored as false.
		if (exception != null) {	
			readRequest = false;
			Log.d(TAG, "exception != null ");
			notifyAccessTokenInvalid(exception.getMessage());
			saveLastState(false);
		} 
		else {
			Log.d(TAG, "exception == null ");
			// Only OPENED, OPENED_TOKEN_UPDATED, CLOSED and CLOSED_LOGIN_FAILED are handled; other
			// states such as OPENING pass without effect.
			if(state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED){
				
				// Example: after readLogin, OPENED arrives with readRequest true, so the flag is
				// cleared and publish permissions are requested; the OPENED_TOKEN_UPDATED that
				// follows comes with the flag false and takes the else branch.
				if (readRequest) {
					Log.d(TAG, "read request finished ");
					readRequest = false;
					startWriteLogin();
				} else {
					Log.d(TAG, "write request finished ");
					if (session !=null) {
						mSession = session;
						notifyAccessToken();
						saveLastState(true);
					}
				}
			} else if (state == SessionState.CLOSED){
				Log.d(TAG, "state == CLOSED ");
				notifyLogout();
				saveLastState(false);
			} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				readRequest = false;
				Log.d(TAG, "state == CLOSED_LOGIN_FAILED ");
				notifyAccessTokenInvalid("Login Failed");
				saveLastState(false);
			} 
		}
	}

	public static FBPlugin instance()
	{		
		if (mSingleton == null) {
			mSingleton = new FBPlugin();
		}

		return mSingleton;
	}

	public FBPlugin() {
		try {
			mUnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
			mUnityPlayerActivity = mUnityPlayer.getField("currentActivity");
			mUnitySendMessageMethod = mUnityPlayer.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Cannot find class com.unity3d.player.UnityPlayer");
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Cannot find method UnitySendMessage");
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "Cannot find field currentActivity");
		}

		// The Handler is built on the UI thread so it binds to that thread's looper; because this
		// is posted, mHandler can still be null just after construction.
		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null) {
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					mHandler = new Handler();
				}
			});
		}
	}

	public Activity getCurrentActivity() {
		Activity activity = null;
		
		try {
			// Reads the current activity on each call and returns null when the read fails.
			activity = (Activity) mUnityPlayerActivity.get(mUnityPlayer);
		} catch (java.lang.IllegalArgumentException e) {
			Log.e(TAG, "Cannot cast field mUnityPlayerActivity at class mUnityPlayer to Activity");
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Cannot access field instance");
		}

		return activity;
	}
	
	public void init (String appId) {
		mAppId = appId;
		// These preferences are private to the current activity, the same store that saveLastState
		// writes to.
		SharedPreferences prefs = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
		String restoredText = prefs.getString("access_token", null);
		if (restoredText != null) {
			// Storing null removes any old access_token entry, so no token is kept in preferences.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("access_token", null);
			editor.commit();
		}
		// When the last run ended logged in, the cached session is reopened without showing login
		// UI.
		boolean lastSessionLogged = prefs.getBoolean("logged", false);
		if(lastSessionLogged){
			
			initialLogin(getCurrentActivity());
		}
		
	}

	private void createSession(Activity activity)
	{
		// Built with mAppId, so init must have run first; the new session becomes the SDK's active
		// session and reports state changes to call().
		mSession = new Session.Builder(activity).setApplicationId(mAppId).build();
		Log.d(TAG, " Session created with the given appId? " + (mSession != null));
		Session.setActiveSession(mSession);
		mSession.addCallback(this);
	}

	// Launch Login
	public void readLogin(Activity activity)
	{

		Log.d(TAG, " Requesting read Login... ");
		// Reuses a session that is not closed; otherwise builds a new one.
		if (mSession == null || mSession.isClosed())
		{
			createSession(activity);
		}

		OpenRequest request = new Session.OpenRequest(activity);
		request.setCallback(this);
		request.setPermissions(getReadPermissionsList());
		// Set before opening, so the OPENED callback knows that the read phase has just ended.
		readRequest = true;
		mSession.openForRead(request);
	}

	// Launch Login
	public void writeLogin(Activity activity)
	{
		Log.d(TAG, " Requesting write Login... ");
		// Publish permissions are only requested on an open session; otherwise the call does
		// nothing.
		if (mSession != null && mSession.isOpened())
		{
			NewPermissionsRequest request = new NewPermissionsRequest(activity, getWritePermissionsList());
			mSession.requestNewPublishPermissions(request);
		}
	}

	// This method must be call from onActivityResult for the main Activity and
	// related activities
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if (mSession != null)
		{
			// Hands dialog results to the session; any result that arrives before a session exists
			// is dropped.
			mSession.onActivityResult(activity,requestCode, resultCode, data);
		}
	}
	
	// Permissions List
	private List<String> getReadPermissionsList()
	{
		// Returns a new list copied from the array on each call, so callers cannot change
		// mReqPerms through it.
		List<String> perm = new ArrayList<String>();
		for (int i = 0; i < mReqPerms.length; i++)
		{
			perm.add(mReqPerms[i]);
		}

		return perm;
	}

	// Permissions List
	private List<String> getWritePermissionsList()
	{
		List<String> perm = new ArrayList<String>();
		for (int i = 0; i < mWritePerms.length; i++)
		{
			perm.add(mWritePerms[i]);
		}

		return perm;
	}

	public void initialLogin(Activity activity)
	{

		// With login UI disabled, this returns null when no cached token can open a session, and
		// that case is reported as a failed login.
		mSession = Session.openActiveSession(activity, false, this);
		Log.d(TAG, " some active session? = " + mSession);
		if(mSession == null){
			notifyAccessTokenInvalid("None Valid Session");
		} else{
			mSession.addCallback(this);
		}
	}

	public void startLogin()
	{
		readLogin(getCurrentActivity());
	}
	
	private void startWriteLogin()
	{
		writeLogin(getCurrentActivity());
	}

	public void runLogout()
	{
		
		Log.d(TAG, " runLogout()... ");
		
		if(mSession != null){
			// Closes the session and erases its cached token; if the session still reports open
			// afterwards, Unity gets OnLogoutError, otherwise OnLogout.
			mSession.closeAndClearTokenInformation();
			Log.d(TAG, " closeAndClearTokenInformation()... ");
			if (isSessionValid())
			{
				Log.d(TAG, " logout error... ");
				notifyLogoutError();
			}
			else
			{
				Log.d(TAG, " logout OK... ");
				notifyLogout();
			}	
		}else{
			// With no session, the error is still reported, through the Handler.
			notifyLogoutError();
		}
	}

	public boolean isSessionValid()
	{
		// Returns false when no session exists.
		return mSession !=null ? mSession.isOpened() : false;
	}
	

	private void unitySendMessageWrapper(String gameObject, String method, String param)
	{
		try    		
		{
			Log.d(TAG, "Sending MSG: to:" + gameObject + " met: " + method);
			// Invoked with a null receiver, as for a static method; any reflection failure is
			// logged and the message is dropped.
			mUnitySendMessageMethod.invoke(null, gameObject, method, param);
			
		} catch (java.lang.IllegalArgumentException e) {
			Log.e(TAG, "Cannot send message to Unity");
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Cannot send message to Unity");
		} catch (InvocationTargetException e) {
			Log.e(TAG, "Cannot send message to Unity");
		}
	}

	private void notifyAccessToken()
	{	
		Log.d(TAG, " notifyAccessToken()... ");
		
		if(mSession != null){
			// The raw access token is the parameter passed to OnLoginSuccess.
			String param = mSession.getAccessToken();
			Log.d(TAG, " with token received");
			unitySendMessageWrapper(targetGO, "OnLoginSuccess", param);	
		}
	}
	
	private void notifyAccessTokenInvalid(String error)
	{
		Log.d(TAG, " notifyAccessTokenInvalid()... ");
		unitySendMessageWrapper(targetGO, "OnLoginFailed", error);
	}
	
	private void notifyLogout()
	{
		Log.d(TAG, " notifyLogout()... ");
		// OnLogout carries an empty parameter.
		unitySendMessageWrapper(targetGO, "OnLogout", "");
	}

	private void notifyLogoutError()
	{	
		// Posted through the UI-thread Handler; if the constructor's runnable has not created it
		// yet, the error is not sent.
		if(mHandler != null){
			mHandler.post(new Runnable() {
		        @Override
		        public void run() {
		    		Log.d(TAG, " notifyLogoutError()... ");
		    		notifyLogoutError("Logout Failed");
		        }
		    });
		}
	}
	
	private void notifyLogoutError(String error)
	{	
		Log.d(TAG, " notifyLogoutError(error)... ");
		unitySendMessageWrapper(targetGO, "OnLogoutError", error);
	}

	private void saveLastState(boolean logged) {
		// Written with commit, which is synchronous, so the flag is stored before init reads it on
		// a later launch.
		SharedPreferences settings = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("logged", logged);

		// Commit the edits!
		editor.commit();
	}
}
