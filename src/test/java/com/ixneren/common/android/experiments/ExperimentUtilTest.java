/*
 * Checks how ExperimentUtil picks a variant for one experiment, keeps it, and lets a local or a
 * remote setting override it. Analytics and the remote config provider are installed into their
 * factories first. The variant is then derived from the user's percentile, written to the
 * experiments preferences asynchronously (which the test polls for) and read back. Finally it is
 * overridden with setVariant and overridden again by an ex_defs entry in remotePrefs.
 */
package com.ixneren.common.android.experiments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.IxnerenRemoteConfigProvider;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.experiments.ExperimentList.ExperimentId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentUtilTest {

  @Test
  public void variantChosenStoredAndOverridden() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    AnalyticsFactory.setAnalytics(new AnalyticsBase(context, "key"));
    IxnerenRemoteConfigProvider config = new IxnerenRemoteConfigProvider();
    config.init(context, ExperimentUtil.getRemoteConfigKeys());
    RemoteConfigProviderFactory.setProvider(config);
    ExperimentId id = ExperimentId.RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS;
    // Sets the experiment's analytics event id to 3 before the variant is first read.
    ExperimentUtil.setAnalyticsEventId(id, 3);

    // fraction 1 and one extra variant: percentiles 0..49 get the default, 50..99 the variant
    String expected = AndroidUtil.getUserPercentile(context) < 50 ? "simple_dialog" : "one_click_buy";
    assertEquals(expected, ExperimentUtil.getVariant(context, id));

    // Polls up to 100 times, 20 ms apart, draining the main looper each time, until the
    // experiments preferences hold any entry; stored stays null while they are empty.
    String stored = null;
    for (int i = 0; i < 100 && stored == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      stored = context.getSharedPreferences("experiments", Context.MODE_PRIVATE).getAll().isEmpty() ? null : "saved";
    }
    assertEquals("saved", stored);
    // Once stored, the same variant must come back, so the choice does not change between reads.
    assertEquals(expected, ExperimentUtil.getVariant(context, id));

    String other = expected.equals("simple_dialog") ? "one_click_buy" : "simple_dialog";
    // Setting the opposite of the derived variant proves that an explicit setting wins over the
    // percentile.
    ExperimentUtil.setVariant(context, id, other);
    assertEquals(other, ExperimentUtil.getVariant(context, id));

    // ex_defs takes entries of the form NAME:variant, and commit writes synchronously so the next
    // read sees the entry; the remote value then wins over the one set by hand.
    context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit()
        .putString("ex_defs", id.name() + ":remote_variant").commit();
    assertEquals("remote_variant", ExperimentUtil.getVariant(context, id));
  }
}
