/*
 * Tests the gate in front of a restricted feature. For a free user, setup leaves the activity open
 * with a showing alert dialog whose message is the slides restriction text, and the dialog's
 * neutral button starts the rewarded-video activity for a result. Once a reward is marked, the
 * activity finishes at once and shows no dialog. The @Before clears the static Prefs and PayWall
 * instances, so each test starts unpaid.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.paywall.PayWall;
import com.ixneren.slideshow.paywall.PaywallRewards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShowRestrictionDialogActivityTest {

  /** Unpaid: an earlier test class may have left paid Prefs or PayWall singletons behind. */
  @Before
  public void dropSingletons() {
    ReflectionHelpers.setStaticField(Prefs.class, "instance", null);
    ReflectionHelpers.setStaticField(PayWall.class, "instance", null);
  }

  @Test
  public void freeUserIsStoppedByTheRestrictionDialog() {
    ShowRestrictionDialogActivity activity = Robolectric.buildActivity(ShowRestrictionDialogActivity.class).setup().get();

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.paywall_restriction_slides),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    assertFalse(activity.isFinishing());

    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    // Runs what the click queued on the main looper, so that a start posted there is recorded
    // before the next line reads it.
    shadowOf(Looper.getMainLooper()).idle();
    // The rewarded video is asked for with a result, so it is read from the for-result queue and
    // not from the plain started-activity one.
    assertEquals(RewardedVideoActivity.class.getName(),
        shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }

  @Test
  public void rewardedUserPassesWithoutADialog() {
    // Marked before the activity is built, since setup() alone decides between showing the dialog
    // and finishing.
    PaywallRewards.markRewarded(RuntimeEnvironment.getApplication());
    ShowRestrictionDialogActivity activity = Robolectric.buildActivity(ShowRestrictionDialogActivity.class).setup().get();

    assertTrue(activity.isFinishing());
    // RESULT_OK tells of a paid user (shouldShowAds), which a rewarded one is not
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }
}
