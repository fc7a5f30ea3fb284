/*
 * Exercises the account details screen for a signed-out user. open builds the activity and idles
 * until the view g1 is gone or the activity finishes, so each test starts once the screen has
 * loaded. The first test checks the free-plan texts and the trial offer. The second seeds a promo
 * code in the remote preferences and cancels the sign-in that each promo attempt starts. It then
 * enters a wrong code and the right one through the dialog's text field. Only the right code is
 * recorded; it grants credit and closes the screen.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.paywall.PaywallTestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountDetailsActivityTest {

  private AccountDetailsActivity open() throws Exception {
    final AccountDetailsActivity activity = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
    PaywallTestUtil.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Finishing also ends the wait, so a screen that closes while loading does not keep the
        // idle loop running to its limit.
        return activity.findViewById(R.id.g1).getVisibility() == View.GONE || activity.isFinishing();
      }
    });
    return activity;
  }

  @Test
  public void signedOutFreeUserSeesTheFreePlanAndTheTrialOffer() throws Exception {
    AccountDetailsActivity activity = open();

    assertFalse(activity.isFinishing());
    assertEquals(activity.getString(R.string.G1), ((TextView) activity.findViewById(R.id.s2)).getText().toString());
    assertEquals(activity.getString(R.string.r2), ((TextView) activity.findViewById(R.id.k)).getText().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.O).getVisibility());
    assertEquals(activity.getString(R.string.a1), ((TextView) activity.findViewById(R.id.e1)).getText().toString());
    // Two strings joined by a period and a space, the form in which the screen shows them.
    assertEquals(activity.getString(R.string.Z0) + ". " + activity.getString(R.string.e1),
        ((TextView) activity.findViewById(R.id.b1)).getText().toString());
  }

  @Test
  public void promoCodeIsCheckedAndRecorded() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Stored before the screen opens so the code check can find it; commit writes synchronously,
    // so the value is in place before open runs.
    context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit().putString("smPromoCodes", "13579").commit();
    AccountDetailsActivity activity = open();
    SharedPreferences users = context.getSharedPreferences("users_database", Context.MODE_PRIVATE);

    // signed out: the promo code asks for sign-in first, then the code
    activity.findViewById(R.id.i1).performClick();
    // The promo button starts sign-in for a result; the test checks its request code and then
    // answers it by hand.
    ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1009, signIn.requestCode);
    // A cancelled sign-in still leads on to the code dialog, which the next step fills in.
    shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);

    enterPromoCode("24680");
    // A wrong code leaves no record and keeps the screen open.
    assertFalse(users.contains("device.promoCodeUsed"));
    assertFalse(activity.isFinishing());

    activity.findViewById(R.id.i1).performClick();
    // Each attempt starts sign-in again, so it is cancelled once more before the second code is
    // entered.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    enterPromoCode("13579");
    assertTrue(users.contains("device.promoCodeUsed"));
    assertTrue(Prefs.getInstance(activity).hasPurchasedCredit());
    assertTrue(activity.isFinishing());
  }

  /**
   * Fills the newest dialog's text field and presses its positive button, then idles so the
   * check's result is handled before the assertions run.
   */
  private static void enterPromoCode(String code) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    EditText input = findEditText(dialog.getWindow().getDecorView());
    input.setText(code);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Depth-first search of the view tree that returns the first EditText found, or null when there
   * is none; the dialog's field is reached through its decor view and not by an id.
   */
  private static EditText findEditText(View view) {
    if (view instanceof EditText) {
      return (EditText) view;
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        EditText found = findEditText(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
