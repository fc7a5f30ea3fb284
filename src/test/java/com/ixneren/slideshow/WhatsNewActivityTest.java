/*
 * Builds WhatsNewActivity and checks, in one pass, that its title holds the heart emoticon string,
 * that creating the screen already records the news as shown in Prefs, and that its close view
 * finishes it.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixneren.slideshow.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

  @Test
  public void showsTheNewsMarksThemSeenAndCloses() {
    WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
    String title = ((TextView) activity.findViewById(R.id.whats_new_title)).getText().toString();
    // The title is also the failure message, so a mismatch prints the whole text.
    assertTrue(title, title.contains(activity.getString(R.string.heart_emoticon)));
    assertTrue(Prefs.getInstance(activity).isWhatsNewShown());

    activity.findViewById(R.id.whats_new_close).performClick();
    assertTrue(activity.isFinishing());
  }
}
