/*
 * Checks the billing base activity through a subclass that records the callbacks it receives.
 * After setup and an idle main looper, the inventory loads with an OK response and without the
 * remove-ads product. Launching a purchase for that product does not reach onPurchaseCompleted.
 */
package com.ixneren.common.android.billing.gplaylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseAppCompatActivityTest {

  /**
   * Public and static so Robolectric can instantiate it by class.
   */
  public static class PurchaseActivity extends InAppPurchaseAppCompatActivity {
    BillingResult inventoryResult;
    Billing.Purchases purchases;
    Purchase completed;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
      // AppCompat activities need an AppCompat theme set before super.onCreate.
      setTheme(androidx.appcompat.R.style.Theme_AppCompat);
      super.onCreate(savedInstanceState);
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
      completed = purchase;
    }

    @Override
    public void onPurchaseFailed(BillingResult result) {
    }

    @Override
    public void onInventoryLoaded(BillingResult result, Billing.Purchases purchases) {
      this.inventoryResult = result;
      this.purchases = purchases;
    }
  }

  @Test
  public void unpaidAccountLoadsInventoryWithoutPurchases() {
    PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
    // Billing results are delivered through the main looper, so it is idled before checking them.
    shadowOf(Looper.getMainLooper()).idle();

    assertNotNull(activity.inventoryResult);
    assertEquals(BillingClient.BillingResponseCode.OK, activity.inventoryResult.getResponseCode());
    assertFalse(activity.purchases.contains("com.ixneren.slideshow.remove_ads"));
    // contains and getPurchase agree that the product is absent.
    assertNull(activity.purchases.getPurchase("com.ixneren.slideshow.remove_ads"));

    activity.launchPurchase("com.ixneren.slideshow.remove_ads");
    shadowOf(Looper.getMainLooper()).idle();
    // No purchase is completed for this account after the launch.
    assertNull(activity.completed);
  }
}
