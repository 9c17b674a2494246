/*
 * Singleton bridge that shows an Amazon ads banner (AdLayout) over a Unity game's activity, which
 * it reaches by reflection on com.unity3d.player.UnityPlayer. init registers the app key, attaches
 * a full-width banner at the top of the window and loads it. showAd and hideAd toggle its
 * visibility, and destroyAdView removes it. Each method posts to the UI thread, and all share the
 * adView field, which is null before init's runnable has run and after destroyAdView.
 */
package com.pelnotor.trickyshot;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AmazonAdsPlugin {
	private static String TAG = "AmazonAdsPlugin";
	private static String targetGO = "AdManager";
		
	private static AmazonAdsPlugin mSingleton = null;

	private Class mUnityPlayer;
	private Field mUnityPlayerActivity;
	private Method mUnitySendMessageMethod;
	
	private AdLayout adView;

	/**
	 * Lazy and unsynchronized: the first call creates the instance.
	 */
	public static AmazonAdsPlugin instance()
	{		
		if (mSingleton == null) {
			mSingleton = new AmazonAdsPlugin();
		}

		return mSingleton;
	}

	public AmazonAdsPlugin() {
		// Reflection lookups; any failure is logged and leaves the fields after it unset.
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
	 * Re-reads currentActivity on each call and returns null if reading the field fails.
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
			// Creating and attaching the view must happen on the UI thread, so the whole setup is
			// posted there.
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The key is registered before the AdLayout is created and loaded, so it is in
					// place for both.
					AdRegistration.setAppKey(appId);
					adView = new AdLayout(getCurrentActivity());
					if (adView != null) {
						// FILL_PARENT spans the window width, and the AbsoluteLayout params place
						// the banner at x=0, y=0 over the existing content.
						getCurrentActivity().getWindow().addContentView(adView, new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
						AdTargetingOptions adRequest = new AdTargetingOptions();
						// Only gender targeting is set; no keywords are passed.
						adRequest.setGender(AdTargetingOptions.Gender.MALE);
						adView.loadAd(adRequest);
					}
				}
			});
		}
	}
	
	private ViewGroup getRootView() {
		// The window's content frame, from which destroyAdView detaches the banner.
		return getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
	}

	public void showAd() {
		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null) {
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// A no-op when init's runnable has not yet run or the banner was destroyed.
					if (adView != null) {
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
						// INVISIBLE keeps the banner's space in the layout.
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
						// Destroys the ad, detaches the view and redraws, then clears the field so
						// a later init can create a fresh banner.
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
