/*
 * Checks that a native ad for the "downloadpacks" placement sends a request only while native ads
 * are enabled in AdsSettings. The first load reports exactly one failure through the listener and
 * leaves the ad empty, and a load after disabling adds no further callback.
 */
package com.ixneren.ads.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.ixneren.common.AdsSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

  /**
   * AdsSettings holds static state shared across test classes, so it is switched back on after
   * each test to keep a disabled state from leaking into later tests.
   */
  @After
  public void enableNativeAds() {
    AdsSettings.setAdEnabled(AdsSettings.AdType.NATIVE, true);
  }

  @Test
  public void packStoreAdRequestsOnlyWhileNativeAdsAreOn() {
    // an earlier test class may have turned the ads off (a paid user)
    AdsSettings.setAdEnabled(AdsSettings.AdType.NATIVE, true);
    NativeAd ad = NativeAd.create(RuntimeEnvironment.getApplication(), "downloadpacks");
    final List<LoadAdError> failures = new ArrayList<>();
    ad.setListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(LoadAdError error) {
        failures.add(error);
      }
    });

    ad.loadAd();
    // Load results reach the listener through the main looper, so it is idled before counting
    // failures.
    shadowOf(Looper.getMainLooper()).idle();
    // the ads stand-in never fills
    assertEquals(1, failures.size());
    assertFalse(ad.isReady());
    assertNull(ad.getTitle());

    AdsSettings.setAdEnabled(AdsSettings.AdType.NATIVE, false);
    ad.loadAd();
    shadowOf(Looper.getMainLooper()).idle();
    // Still one failure: with native ads off, loadAd makes no request and fires no callback.
    assertEquals(1, failures.size());
  }
}
