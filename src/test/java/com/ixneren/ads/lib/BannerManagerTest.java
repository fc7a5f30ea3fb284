/*
 * Starts HelpActivity and finds the BannerView among the siblings of ad_wrapper, then checks its
 * ad unit id and that the wrapper is visible. With banners turned off, calling
 * BannerManager.create again must hide both ad_wrapper and ad_spacer. The @After hook turns
 * banners back on so later tests start with them enabled.
 */
package com.ixneren.ads.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.AdsSettings;
import com.ixneren.slideshow.HelpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerManagerTest {

  @After
  public void enableBanners() {
    AdsSettings.setAdEnabled(AdsSettings.AdType.BANNER, true);
  }

  @Test
  public void hostShowsTheBannerAndHidesItsSpaceWhenBannersAreOff() {
    HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
    View wrapper = activity.findViewById(R.id.ad_wrapper);
    ViewGroup parent = (ViewGroup) wrapper.getParent();
    BannerView banner = null;
    // Scans every sibling; if there were more than one BannerView, the last one would be kept.
    for (int i = 0; i < parent.getChildCount(); i++) {
      if (parent.getChildAt(i) instanceof BannerView) {
        banner = (BannerView) parent.getChildAt(i);
      }
    }
    assertNotNull(banner);
    assertEquals("YOUR_BANNER_AD_UNIT_ID", banner.getAdUnitId());
    assertEquals(View.VISIBLE, wrapper.getVisibility());

    AdsSettings.setAdEnabled(AdsSettings.AdType.BANNER, false);
    // Called again on the running activity so that it applies the new setting.
    BannerManager.create(activity);
    assertEquals(View.GONE, wrapper.getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.ad_spacer).getVisibility());
  }
}
