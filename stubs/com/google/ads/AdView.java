/*
 * Stand-in for AdMob's com.google.ads.AdView (an ad service), not shipped with the plug-ins: a
 * plain view that logs the ad request it would send instead of fetching an ad.
 */
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private final AdSize adSize;
	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd unit=" + adUnitId + " size=" + adSize + " gender=" + request.gender
				+ " keywords=" + request.keywords);
	}

	public void destroy() {
		Log.i("AdView", "destroy: ad released" + (getParent() != null ? " while on screen" : ""));
	}
}
