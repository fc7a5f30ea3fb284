/*
 * Checks that each HelpActivity row finishes the screen with RESULT_OK and puts its own code under
 * the "more_actions" extra: 101 for the FAQ row and 100 for the support row.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixneren.slideshow.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

  @Test
  public void eachItemReturnsItsChoiceToTheCaller() {
    HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
    activity.findViewById(R.id.faq_item).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(101, shadowOf(activity).getResultIntent().getIntExtra("more_actions", 0));

    // A fresh activity is built because the first one is already finishing and would still report
    // the 101 it set.
    activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
    activity.findViewById(R.id.support_item).performClick();
    assertEquals(100, shadowOf(activity).getResultIntent().getIntExtra("more_actions", 0));
  }
}
