/*
 * Drives each button of the ads library's rate dialog through Robolectric. Later just closes, no
 * closes and stores dont_show_rate, and rate closes and opens the app's store page. The plus-one
 * listener forwards its confirmation intent for a result without closing the dialog. Each case
 * opens a fresh activity, because each button finishes the one it belongs to.
 */
package com.ixneren.ads.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.plus.PlusOneButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateAppDialogActivityTest {

  private static RateAppDialogActivity open() {
    // setup runs create, start and resume, so the buttons are laid out and clickable.
    return Robolectric.buildActivity(RateAppDialogActivity.class).setup().get();
  }

  @Test
  public void noLaterRateAndPlusOneDoWhatTheySay() throws Exception {
    RateAppDialogActivity later = open();
    later.findViewById(R.id.laterButton).performClick();
    assertTrue(later.isFinishing());
    assertEquals(null, shadowOf(later).getNextStartedActivity());

    RateAppDialogActivity no = open();
    no.findViewById(R.id.noButton).performClick();
    assertTrue(no.isFinishing());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(no);
    // The preference is written off the main thread, so the test polls up to 100 times at 20 ms
    // before asserting.
    for (int i = 0; i < 100 && !prefs.getBoolean("dont_show_rate", false); i++) {
      Thread.sleep(20);
    }
    assertTrue(prefs.getBoolean("dont_show_rate", false));

    RateAppDialogActivity rate = open();
    rate.findViewById(R.id.rateButton).performClick();
    assertTrue(rate.isFinishing());
    // The store URI carries the package com.ixneren.slideshow.
    assertEquals("market://details?id=com.ixneren.slideshow",
        shadowOf(rate).getNextStartedActivity().getDataString());

    RateAppDialogActivity plusOne = open();
    Intent confirm = new Intent("com.google.android.gms.plus.action.PLUS_ONE");
    // The listener is invoked directly with a hand-built intent rather than through a button
    // click.
    PlusOneButton.OnPlusOneClickListener listener = new PlusOneClickListener(plusOne);
    listener.onPlusOneClick(confirm);
    // assertSame proves the very intent passed in is the one started for a result.
    assertSame(confirm, shadowOf(plusOne).getNextStartedActivityForResult().intent);
    assertFalse(plusOne.isFinishing());
  }
}
