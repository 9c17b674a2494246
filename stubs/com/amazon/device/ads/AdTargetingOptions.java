/*
 * Stand-in for Amazon's com.amazon.device.ads.AdTargetingOptions (an ad service): the targeting an
 * ad request carries.
 */
package com.amazon.device.ads;

public class AdTargetingOptions {
	public enum Gender { MALE }

	Gender gender;

	public void setGender(Gender gender) {
		this.gender = gender;
	}
}
