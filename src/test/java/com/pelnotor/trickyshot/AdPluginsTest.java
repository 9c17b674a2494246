/*
 * Drives the AdMob and Amazon banner plug-ins through their static instance() and checks what
 * lands in the game activity's content view, the layer laid over the game. Each test starts from
 * the fresh run PluginTestCase sets up. Calls made before init find no banner, so they must not
 * throw or add a view.
 */
package com.pelnotor.trickyshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdPluginsTest extends PluginTestCase {

	@Test
	public void adMobInitPutsALoadedBannerOverTheGame() {
		AdMobPlugin.instance().init("unit-1");

		View banner = overTheGame().getChildAt(0);
		assertTrue(banner instanceof AdView);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, banner.getLayoutParams().width);
		// The first line logged under the AdView tag is the load request. It must hold the unit id
		// given to init, gender=MALE and the text world cup, so all three are checked in one
		// message.
		String request = ShadowLog.getLogsForTag("AdView").get(0).msg;
		assertTrue(request, request.contains("unit=unit-1") && request.contains("gender=MALE")
				&& request.contains("world cup"));
	}

	@Test
	public void adMobShowAndHideToggleTheBanner() {
		AdMobPlugin.instance().init("unit-1");
		AdMobPlugin.instance().hideAd();
		assertEquals(View.INVISIBLE, overTheGame().getChildAt(0).getVisibility());
		AdMobPlugin.instance().showAd();
		assertEquals(View.VISIBLE, overTheGame().getChildAt(0).getVisibility());
	}

	@Test
	public void adMobDestroyRemovesTheBannerUntilInit() {
		// hideAd and destroyAdView come before any init and must do nothing. destroyAdView after
		// init removes the banner, and showAd after that must not bring it back.
		AdMobPlugin.instance().hideAd();
		AdMobPlugin.instance().destroyAdView();
		AdMobPlugin.instance().init("unit-1");
		AdMobPlugin.instance().destroyAdView();
		assertEquals(0, overTheGame().getChildCount());

		AdMobPlugin.instance().destroyAdView();
		AdMobPlugin.instance().showAd();
		assertEquals(0, overTheGame().getChildCount());

		// A later init with another unit id must build a new banner that hideAd reaches again.
		AdMobPlugin.instance().init("unit-2");
		AdMobPlugin.instance().hideAd();
		assertEquals(View.INVISIBLE, overTheGame().getChildAt(0).getVisibility());
	}

	@Test
	public void amazonInitRegistersTheKeyThenPutsAFullWidthBannerOverTheGame() {
		AmazonAdsPlugin.instance().init("key-1");

		View banner = overTheGame().getChildAt(0);
		assertTrue(banner instanceof AdLayout);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
		// The whole message is compared, unlike the AdMob check, so the key and gender are the
		// only content of Amazon's load request.
		assertEquals("loadAd appKey=key-1 gender=MALE", ShadowLog.getLogsForTag("AdLayout").get(0).msg);
	}

	@Test
	public void amazonShowAndHideToggleTheBanner() {
		AmazonAdsPlugin.instance().init("key-1");
		AmazonAdsPlugin.instance().hideAd();
		assertEquals(View.INVISIBLE, overTheGame().getChildAt(0).getVisibility());
		AmazonAdsPlugin.instance().showAd();
		assertEquals(View.VISIBLE, overTheGame().getChildAt(0).getVisibility());
	}

	@Test
	public void amazonDestroyReleasesTheAdThenRemovesItUntilInit() {
		// showAd and destroyAdView before init must log nothing. That is why index 1 below is the
		// release logged by the destroy after init, with index 0 being init's loadAd line.
		AmazonAdsPlugin.instance().showAd();
		AmazonAdsPlugin.instance().destroyAdView();
		AmazonAdsPlugin.instance().init("key-1");
		AmazonAdsPlugin.instance().destroyAdView();
		assertEquals("destroy: ad released while on screen", ShadowLog.getLogsForTag("AdLayout").get(1).msg);
		assertEquals(0, overTheGame().getChildCount());

		AmazonAdsPlugin.instance().destroyAdView();
		AmazonAdsPlugin.instance().hideAd();
		// Two lines in total means the second destroy and the hideAd after it found no banner and
		// logged nothing more.
		assertEquals(2, ShadowLog.getLogsForTag("AdLayout").size());
		assertEquals(0, overTheGame().getChildCount());

		AmazonAdsPlugin.instance().init("key-2");
		AmazonAdsPlugin.instance().hideAd();
		assertEquals(View.INVISIBLE, overTheGame().getChildAt(0).getVisibility());
	}

	/**
	 * The banners are children of android.R.id.content of the game's activity, so a child count of
	 * 0 means no banner is shown.
	 */
	private ViewGroup overTheGame() {
		return activity.findViewById(android.R.id.content);
	}
}
