package com.ixneren.slideshow.paywall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StoreAnswers;
import com.ixneren.photosuite.Sku;

import java.util.concurrent.Callable;

/**
 * Helpers for the paywall tests: the store's price list, and waiting for the background work that
 * waits on the main looper.
 */
public final class PaywallTestUtil {
  private PaywallTestUtil() {
  }

  /**
   * Lists every offered plan with a price (nothing owned).
   */
  public static void listPlans() throws Exception {
    StoreAnswers.clear();
    StoreAnswers.list(Sku.SUBSCRIPTION_ANNUAL_BILLING.getSkuId(), BillingClient.SkuType.SUBS, "Annual", 23880000L, "USD");
    StoreAnswers.list(Sku.SUBSCRIPTION_MONTHLY_BILLING.getSkuId(), BillingClient.SkuType.SUBS, "Monthly", 3990000L, "USD");
    StoreAnswers.list(Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getSkuId(), BillingClient.SkuType.SUBS, "Monthly sale", 1990000L, "USD");
    StoreAnswers.list(Sku._30_DAYS_PERIOD.getSkuId(), BillingClient.SkuType.INAPP, "30 days", 4990000L, "USD");
  }

  /**
   * Runs the main looper until the condition holds (at most 10 s).
   */
  public static void idleUntil(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs a blocking paywall call on a background thread while the main looper answers it.
   */
  public static <T> T callInBackground(final Callable<T> call) throws Exception {
    final Object[] result = new Object[1];
    final Exception[] error = new Exception[1];
    final boolean[] done = {false};
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          result[0] = call.call();
        } catch (Exception e) {
          error[0] = e;
        }
        synchronized (done) {
          done[0] = true;
        }
      }
    }).start();
    idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        synchronized (done) {
          return done[0];
        }
      }
    });
    if (error[0] != null) {
      throw error[0];
    }
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
  }
}
