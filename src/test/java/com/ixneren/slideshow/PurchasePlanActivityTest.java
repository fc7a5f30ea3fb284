/*
 * Drives PurchasePlanActivity against StoreAnswers, whose owned products the tests set. It covers
 * the price display, an unpaid and a paid purchase, plan comparison and the trial's sign-in step.
 * Each test opens the screen through openWithPlans and polls with PaywallTestUtil.idleUntil,
 * because prices and purchase results arrive asynchronously. tearDown clears StoreAnswers so that
 * an ownership set by one test does not reach the next. The outcome is read from the PayWall and
 * Prefs singletons.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.StoreAnswers;
import com.ixneren.photosuite.Sku;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.paywall.PayWall;
import com.ixneren.slideshow.paywall.PaywallTestUtil;
import com.ixneren.slideshow.paywall.RestrictionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PurchasePlanActivityTest {

  @After
  public void tearDown() {
    StoreAnswers.clear();
  }

  private PurchasePlanActivity openWithPlans() throws Exception {
    // setup() starts the plan query, and the views are usable only after loading ends.
    ActivityController<PurchasePlanActivity> controller = Robolectric.buildActivity(PurchasePlanActivity.class).setup();
    final PurchasePlanActivity activity = controller.get();
    PaywallTestUtil.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // The loading view turns GONE once the plans have been loaded.
        return activity.findViewById(R.id.loading_view).getVisibility() == View.GONE;
      }
    });
    return activity;
  }

  @Test
  public void unpaidPurchaseEndsInThePurchaseError() throws Exception {
    PurchasePlanActivity activity = openWithPlans();
    // the store prices every product asked for: 0.99 a month, in the locale's currency
    assertEquals(Sku.SUBSCRIPTION_ANNUAL_BILLING.getSkuId(),
        ((TextView) activity.findViewById(R.id.annual_plan_title)).getText().toString());
    // The annual price is shown per month with a space after the currency sign, and the thirty-day
    // price in the store's plain format.
    assertEquals("$ 0.99 / month", ((TextView) activity.findViewById(R.id.annual_plan_price)).getText().toString());
    assertEquals("$0.99", ((TextView) activity.findViewById(R.id.thirty_days_plan_price)).getText().toString());

    // No ownership has been set, so the purchase is not paid and the flow ends in an error dialog.
    activity.findViewById(R.id.annual_plan).performClick();
    PaywallTestUtil.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
      }
    });

    Dialog dialog = ShadowDialog.getLatestDialog();
    TextView message = dialog.findViewById(android.R.id.message);
    assertTrue(message.getText().toString().startsWith("The purchase could not be completed"));
    // The error keeps the screen open, with no active plan and hasRun still false.
    assertFalse(activity.isFinishing());
    assertNull(PayWall.getInstance().getActivePlan());
    assertFalse(Prefs.getInstance(activity).hasRun());
  }

  @Test
  public void paidPurchaseActivatesThePlanAndLiftsAdsAndRestrictions() throws Exception {
    PurchasePlanActivity activity = openWithPlans();
    // Marking the annual SKU as owned, purchased now, before the click makes the purchase succeed.
    StoreAnswers.own(Sku.SUBSCRIPTION_ANNUAL_BILLING.getSkuId(), System.currentTimeMillis());

    activity.findViewById(R.id.annual_plan).performClick();
    PaywallTestUtil.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return PayWall.getInstance().hasSubscription();
      }
    });

    assertEquals(Sku.SUBSCRIPTION_ANNUAL_BILLING, PayWall.getInstance().getActivePlan().getSku());
    assertTrue(Prefs.getInstance(activity).hasRun());
    // A one-element array lets the anonymous callback record a result that the test can read.
    final boolean[] allowed = {false};
    PayWall.getInstance().showRestrictionDialogWithCallback(activity, RestrictionDialog.Restriction.UNLIMITED_NUMBER_OF_SLIDES,
        new com.ixneren.common.Callbacks.Callback<Void>() {
          @Override
          public void onResult(Void arg) {
            allowed[0] = true;
          }
        });
    // Checked right after the call, so with an active subscription the callback must run at once
    // rather than after a dialog.
    assertTrue(allowed[0]);
  }

  @Test
  public void comparePlansOpensPlanComparison() throws Exception {
    PurchasePlanActivity activity = openWithPlans();
    activity.findViewById(R.id.compare_plans_button).performClick();

    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(PlanComparisonActivity.class.getName(), next.getComponent().getClassName());
    // Building the comparison screen from that intent checks that it starts with what the plan
    // screen passes.
    Robolectric.buildActivity(PlanComparisonActivity.class, next).setup();
  }

  @Test
  public void trialNeedsSignInFirst() throws Exception {
    PurchasePlanActivity activity = openWithPlans();
    final View trialButton = activity.findViewById(R.id.trial_button);
    // The trial button gets its listener only after a later load step, so the test waits for it.
    PaywallTestUtil.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return trialButton.hasOnClickListeners();
      }
    });

    trialButton.performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The positive button starts sign-in; idling lets the started activity be recorded.
    shadowOf(Looper.getMainLooper()).idle();

    // The started request carries code 1010, and the trial can still be started because sign-in
    // has not completed.
    assertEquals(1010, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    assertTrue(com.ixneren.slideshow.paywall.TrialPeriodManager.canStartTrial(RuntimeEnvironment.getApplication()));
  }
}
