/*
 * Stand-in for AdMob's com.google.ads.AdSize (an ad service): the banner sizes the plug-in asks for.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

	private final String name;

	private AdSize(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
