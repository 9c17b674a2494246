/*
 * Stand-in for Amazon's com.amazon.device.ads.AdLayout (an ad service), not shipped with the
 * plug-ins: a plain view that logs the ad request it would send instead of fetching an ad.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdLayout extends View {
	public AdLayout(Activity activity) {
		super(activity);
	}

	public void loadAd(AdTargetingOptions options) {
		Log.i("AdLayout", "loadAd appKey=" + AdRegistration.appKey + " gender=" + options.gender);
	}

	public void destroy() {
		Log.i("AdLayout", "destroy: ad released" + (getParent() != null ? " while on screen" : ""));
	}
}
