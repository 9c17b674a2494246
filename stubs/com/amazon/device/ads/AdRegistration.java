/*
 * Stand-in for Amazon's com.amazon.device.ads.AdRegistration (an ad service): keeps the app key
 * that the ads are loaded under.
 */
package com.amazon.device.ads;

public class AdRegistration {
	static String appKey;

	public static void setAppKey(String key) {
		appKey = key;
	}
}
