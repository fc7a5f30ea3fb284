/*
 * Tests the trial bookkeeping in TrialPeriodManager. The first test walks one trial from unused
 * through activation to expiry by rewriting the activation time stored in the paywall_trial
 * preferences. The second checks that the trial stops being available once the store reports an
 * owned monthly subscription. It runs that blocking check on a background thread with
 * PaywallTestUtil.callInBackground while the main looper answers it.
 */
package com.ixneren.slideshow.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrialPeriodManagerTest {

  private static void setActivation(Context context, long daysAgo) {
    // Backdates the stored activation by whole days plus one second, so the elapsed time is just
    // past N days. For 2 days, this gives 2 days since activation and 7 − 2 = 5 days left.
    context.getSharedPreferences("paywall_trial", Context.MODE_PRIVATE).edit()
        .putLong(TrialPeriodManager.KEY_ACTIVATION_TIME, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo) - 1000)
        .commit();
  }

  @Test
  public void trialFollowsItsActivationDate() {
    Context context = RuntimeEnvironment.getApplication();
    assertTrue(TrialPeriodManager.canStartTrial(context));
    assertFalse(TrialPeriodManager.isInTrialPeriod(context));
    assertEquals(0, TrialPeriodManager.getTrialDaysLeft(context));

    TrialPeriodManager.activateTrial(context);
    assertTrue(TrialPeriodManager.isInTrialPeriod(context));
    assertEquals(7, TrialPeriodManager.getTrialDaysLeft(context));
    assertFalse(TrialPeriodManager.canStartTrial(context));

    setActivation(context, 2);
    assertEquals(5, TrialPeriodManager.getTrialDaysLeft(context));
    assertEquals(2, TrialPeriodManager.getDaysSinceTrialActivation(context));

    // Going back seven days puts the activation at the end of the seven-day trial, so the trial is
    // over and 0 days remain.
    setActivation(context, 7);
    assertFalse(TrialPeriodManager.isInTrialPeriod(context));
    assertEquals(0, TrialPeriodManager.getTrialDaysLeft(context));
    // an expired trial can't be started again
    TrialPeriodManager.activateTrial(context);
    assertFalse(TrialPeriodManager.isInTrialPeriod(context));
  }

  @Test
  public void trialIsNotOfferedToAnOwnerOfAPlan() throws Exception {
    final Context context = RuntimeEnvironment.getApplication();
    java.util.concurrent.Callable<Boolean> available = new java.util.concurrent.Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TrialPeriodManager.isTrialAvailable(context);
      }
    };
    try {
      assertTrue(PaywallTestUtil.callInBackground(available));
      com.android.billingclient.api.StoreAnswers.own(com.ixneren.photosuite.Sku.SUBSCRIPTION_MONTHLY_BILLING.getSkuId(),
          System.currentTimeMillis());
      assertFalse(PaywallTestUtil.callInBackground(available));
    } finally {
      // Clearing in finally keeps the owned subscription from reaching later tests, even when an
      // assertion fails.
      com.android.billingclient.api.StoreAnswers.clear();
    }
  }
}
