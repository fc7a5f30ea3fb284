/*
 * Tests the common rate dialog. Opening it records a prompt time and resets the launch counter in
 * preferences. Later closes without setting dont_show_rate, never closes and sets it, and rate
 * closes and opens the store page for the app's own package. A fresh activity is opened for each
 * button because each click finishes its activity.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixneren.android.common.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateAppDialogActivityTest {

  private static RateAppDialogActivity open() {
    return Robolectric.buildActivity(RateAppDialogActivity.class).setup().get();
  }

  /** RateNagger writes on its own thread. */
  private static void waitFor(SharedPreferences prefs, String key) throws InterruptedException {
    // Polls up to 100 times at 20 ms and returns silently on timeout, so the assertion that
    // follows reports the failure.
    for (int i = 0; i < 100 && !prefs.contains(key); i++) {
      Thread.sleep(20);
    }
  }

  @Test
  public void laterNeverAndRateAreRecorded() throws Exception {
    RateAppDialogActivity later = open();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(later);
    waitFor(prefs, "rate_time_last_prompt");
    // A positive timestamp shows the prompt was recorded.
    assertTrue(prefs.getLong("rate_time_last_prompt", 0) > 0);
    // The default of -1 tells a missing counter apart from one reset to 0.
    assertEquals(0, prefs.getLong("rate_launch_count_since_last_prompt", -1));
    later.findViewById(R.id.button_later).performClick();
    assertTrue(later.isFinishing());
    assertNull(shadowOf(later).getNextStartedActivity());
    // Later leaves the flag unset, so the dialog may show again.
    assertFalse(prefs.getBoolean("dont_show_rate", false));

    RateAppDialogActivity never = open();
    never.findViewById(R.id.button_never).performClick();
    assertTrue(never.isFinishing());
    waitFor(prefs, "dont_show_rate");
    assertTrue(prefs.getBoolean("dont_show_rate", false));

    RateAppDialogActivity rate = open();
    rate.findViewById(R.id.button_rate).performClick();
    assertTrue(rate.isFinishing());
    // The store URI is built from getPackageName, so it follows the test app's package.
    assertEquals("market://details?id=" + rate.getPackageName(),
        shadowOf(rate).getNextStartedActivity().getDataString());
  }
}
