/*
 * Checks that an install-referrer broadcast carrying a percent-encoded house-ad campaign becomes
 * three analytics events, read back from Robolectric's captured log under the analytics tag: a
 * plain install event, a per-campaign install event carrying the content value, and a conversion
 * event naming the medium.
 */
package com.ixneren.ads.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IxnerenAdsInstallReceiverTest {

  /**
   * True when at least one logged message contains every given fragment together, so each event is
   * matched as a whole rather than from pieces spread over several messages; with no fragments it
   * is true as soon as any message exists under the tag.
   */
  private static boolean sent(String... parts) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
      boolean all = true;
      for (String part : parts) {
        all &= item.msg.contains(part);
      }
      if (all) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void houseAdReferrerIsReportedAsInstallAndConversion() {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
    intent.putExtra("referrer", "utm_source%3DIxnerenAds_OfferWall%26utm_medium%3DIxnerenAds_v8"
        + "%26utm_campaign%3Dcom.ixneren.facechanger%26utm_content%3D7");
    context.sendBroadcast(intent);
    // Broadcast delivery runs on the main looper, which Robolectric holds paused until it is
    // idled, so the events are only logged after this call.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(sent("&ec=ApplicationInstall", "&ea=com.ixneren.slideshow"));
    // The category comes from utm_campaign and the value 7 from utm_content, with the label
    // com.ixneren.slideshow.
    assertTrue(sent("&ec=com.ixneren.facechanger", "&ea=Installed", "&el=com.ixneren.slideshow", "&ev=7"));
    assertTrue(sent("&ec=Convertion", "&ea=IxnerenAds_v8"));
  }
}
