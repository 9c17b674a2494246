/*
 * Stand-in for AdMob's com.google.ads.AdRequest (an ad service): the targeting an ad request carries.
 */
package com.google.ads;

import java.util.Set;

public class AdRequest {
	public enum Gender { MALE }

	Gender gender;
	Set<String> keywords;

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}
}
