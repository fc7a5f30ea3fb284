package com.ixneren.ads;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixneren.ads.InterstitialOnLaunch.Status;
import com.ixneren.common.AdsSettings;
import com.ixneren.common.android.experiments.ExperimentList.ExperimentId;
import com.ixneren.common.android.experiments.ExperimentUtil;
import com.ixneren.slideshow.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InterstitialOnLaunchTest {

  /**
   * Static state outlives a test in this JVM: an earlier test may have turned ads off (ads
   * removed), and the files root cached by an earlier test may hold its slideshows.
   */
  @Before
  public void startWithAdsOnAndNoSlideshows() {
    AdsSettings.setAdEnabled(AdsSettings.AdType.INTERSTITIAL, true);
    ReflectionHelpers.setStaticField(com.ixneren.common.android.Files.class, "cachedRoot", null);
  }

  @Test
  public void showsOnLoadOnlyWhenEveryGateAllows() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    InterstitialOnLaunch onLaunch = InterstitialOnLaunch.getInstance();
    ExperimentUtil.setVariant(context, ExperimentId.DONT_SHOW_INTERSTITIAL_ON_LAUNCH, "shown_on_load");
    // remote config default: off
    assertEquals(Status.OFF, onLaunch.getStatus(context));

    context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit()
        .putString("show_interstitial_on_load", "true").commit();
    // the app's condition: the user has a slideshow of their own
    assertEquals(Status.ON_BUT_INAPPLICABLE, onLaunch.getStatus(context));
    File slideshow = new File(Files.getFilePathWithName(context, "s1", "def"));
    slideshow.getParentFile().mkdirs();
    slideshow.createNewFile();
    assertEquals(Status.SHOWING, onLaunch.getStatus(context));

    AdsSettings.setAdEnabled(AdsSettings.AdType.INTERSTITIAL, false);
    assertEquals(Status.ADS_DISALLOWED, onLaunch.getStatus(context));
    AdsSettings.setAdEnabled(AdsSettings.AdType.INTERSTITIAL, true);

    ExperimentUtil.setVariant(context, ExperimentId.DONT_SHOW_INTERSTITIAL_ON_LAUNCH, "not_shown_on_load");
    assertEquals(Status.OFF, onLaunch.getStatus(context));
  }
}
