/*
 * Singleton bridge that shows a Google Mobile Ads banner over a Unity game's activity, which it
 * finds by reflection on com.unity3d.player.UnityPlayer. init creates the AdView, attaches it at
 * the top-left of the window and loads a request. showAd and hideAd change its visibility, and
 * destroyAdView removes it. Every method posts its work to the UI thread, and all of them share
 * the adView field, which is null before init's runnable has run and after destroyAdView.
 */
package com.pelnotor.trickyshot;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdRequest.Gender;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class AdMobPlugin {
	private static String TAG = "AdMobPlugin";
	private static String targetGO = "AdManager";
		
	private static AdMobPlugin mSingleton = null;

	private Class mUnityPlayer;
	private Field mUnityPlayerActivity;
	private Method mUnitySendMessageMethod;
	
	private AdView adView;

	/**
	 * Lazy and unsynchronized: the first call builds the instance and later calls return the same
	 * one.
	 */
	public static AdMobPlugin instance()
	{		
		if (mSingleton == null) {
			mSingleton = new AdMobPlugin();
		}

		return mSingleton;
	}

	public AdMobPlugin() {
		// Looks up the player class, its currentActivity field and its UnitySendMessage(String,
		// String, String) method; a failed lookup is only logged, and the fields after it stay
		// unset.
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
	}

	/**
	 * Reads currentActivity on every call, so it follows whichever activity is current; it returns
	 * null after logging if the read fails.
	 */
	public Activity getCurrentActivity() {
		Activity activity = null;
		
		try {
			activity = (Activity) mUnityPlayerActivity.get(mUnityPlayer);
		} catch (java.lang.IllegalArgumentException e) {
			Log.e(TAG, "Cannot cast field mUnityPlayerActivity at class mUnityPlayer to Activity");
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Cannot access field instance");
		}

		return activity;
	}

	public void init(final String appId) {		
		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null) {
			// Views may only be created and attached on the UI thread, so the work is posted
			// there; the activity is looked up again when the runnable runs.
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					adView = new AdView(getCurrentActivity(), AdSize.SMART_BANNER, appId);
					if (adView != null) {
						// addContentView layers the banner over the existing content; the
						// AbsoluteLayout params pin it at x=0, y=0 at wrap-content size.
						getCurrentActivity().getWindow().addContentView(adView, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
						AdRequest adRequest = new AdRequest();
						adRequest.setGender(Gender.MALE);
						// The HashSet drops duplicate keywords and keeps no order.
						Set<String> keywords = new HashSet<String>();
						keywords.add("soccer");
						keywords.add("ronaldo");
						keywords.add("game");
						keywords.add("world cup");
						keywords.add("messi");
						keywords.add("android");
						adRequest.setKeywords(keywords);
						adView.loadAd(adRequest);
					}
				}
			});
		}
	}
	
	private ViewGroup getRootView() {
		// Looks up the window's android.R.id.content frame, the parent that destroyAdView detaches
		// the banner from.
		return getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
	}

	public void showAd() {
		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null) {
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (adView != null) {
						// The null check makes show and hide no-ops before init's runnable has run
						// or after destroyAdView; because these runnables reach the UI thread in
						// call order, a show requested right after init finds the banner.
						adView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	public void hideAd() {
		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null) {
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (adView != null) {
						// INVISIBLE hides the banner but keeps its layout space, unlike GONE.
						adView.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	public void destroyAdView() {
		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null) {
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (adView != null) {
						// Releases the ad first, then detaches the view and redraws; clearing the
						// field afterwards turns show and hide into no-ops and lets a later init
						// build a new banner.
						adView.destroy();
						final ViewGroup rootView = getRootView();
						rootView.removeView(adView);
						rootView.invalidate();
						adView = null;
					}
				}
			});
		}
	}
}
