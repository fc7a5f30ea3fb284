/*
 * Base activity that connects to billing when it is created, caches product details, and reports
 * outcomes to a subclass through three abstract callbacks. onCreate starts Billing.setup. Its
 * listener stores the Billing object, queries owned purchases and the inventory, and passes the
 * purchases to onInventoryLoaded on the UI thread, or passes an ERROR result if a query throws.
 * launchPurchase needs that stored inventory; before then it only logs. Purchase results arrive in
 * a listener and are forwarded to onPurchaseCompleted or onPurchaseFailed through AndroidUtil's
 * UI-thread helpers.
 */
package com.ixneren.common.android.billing.gplaylib;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a base class for an AppCompatActivity which performs in-app purchase billing. To
 * initialize it, just sub-class it an override "onPurchaseCompleted" and "onPurchaseFailed" as
 * needed.
 */
public abstract class InAppPurchaseAppCompatActivity extends AppCompatActivity {
  private static final String logTag = InAppPurchaseAppCompatActivity.class.getSimpleName();

  /**
   * Both fields are written only from the setup callback. inventory stays null if setup failed or
   * a query threw, and then launchPurchase only logs a message.
   */
  private Billing billing;
  private Billing.Inventory inventory;

  public abstract void onPurchaseCompleted(Purchase purchase);

  public abstract void onPurchaseFailed(BillingResult result);

  public abstract void onInventoryLoaded(BillingResult result, Billing.Purchases purchases);

  /**
   * Builds a list of every purchase's product ids with trailing commas and logs it as a handled
   * exception; for two purchases with ids a and b the message ends in "2a,,b,,".
   */
  private static void reportMultiProductPurchase(List<Purchase> purchaseList) {
    StringBuilder sb = new StringBuilder();
    for (Purchase purchase : purchaseList) {
      StringBuilder productIds = new StringBuilder();
      for (String prodId: purchase.getSkus()) {
        productIds.append(prodId);
        productIds.append(",");
      }

      sb.append(productIds);
      sb.append(",");
    }

    HandledExceptionLoggerFactory.getLogger()
        .logException(new RuntimeException("Expected exactly 1 product in purchase update, but got: " + purchaseList.size()+ sb));
  }

  /**
   * Looks up the product's details in the cached inventory and starts the store flow. An unknown
   * id triggers Log.assertFailed, and a BillingException from the billing calls is logged rather
   * than thrown.
   */
  public void launchPurchase(String productId) {
    try {
      if (inventory != null) {
        SkuDetails p = inventory.getSkuDetails(productId);
        if (p != null) {
          billing.launchPurchaseFlow(this, p, new PurchasesUpdatedListener() {

            @Override
            public void onPurchasesUpdated(final BillingResult result, final List<Purchase> list) {
              if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // An OK code with a null list is treated as a failure, so the subclass still gets
                // onPurchaseFailed.
                if (list == null) {
                  HandledExceptionLoggerFactory.getLogger().logException(new RuntimeException("Expecting non-null result"));
                  AndroidUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      onPurchaseFailed(result);
                    }
                  });
                  return;
                } else if (list.size() != 1){
                  reportMultiProductPurchase(list);
                }

                AndroidUtil.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    onPurchaseCompleted(list.get(0));
                  }
                });
              } else {
                AndroidUtil.postOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    onPurchaseFailed(result);
                  }
                });
                return;
              }
            }


          });
        } else {
          Log.assertFailed("can't find expected product: " + productId);
        }
      } else {
        HandledExceptionLoggerFactory.getLogger().logMessage("can't request purchase, as available products could not be fetched.");
      }
    } catch (BillingException e) {
      HandledExceptionLoggerFactory.getLogger().logException(e);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Billing.setup(this , new Billing.SetupListener(){
      @Override
      public void onSetupFinished(final Billing billing, BillingResult result) {
        // The Billing object is stored before the response code is checked, so it is kept even
        // when setup failed.
        InAppPurchaseAppCompatActivity.this.billing = billing;
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          Log.logTrace(logTag, "IAP Setup failed: " + result.getDebugMessage());
          return;
        }

        try {
          final Billing.Purchases purchases = billing.queryPurchases();
          // queryPurchases runs first; if it throws, queryInventory is skipped and inventory
          // remains null.
          InAppPurchaseAppCompatActivity.this.inventory = billing.queryInventory(new ArrayList<String>(), new ArrayList<String>());

          AndroidUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              onInventoryLoaded(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                  purchases);
            }
          });
        } catch (BillingException e) {
          // On a query failure the subclass is still called once, with an ERROR result whose debug
          // message falls back to "unknown" and an empty Purchases.
          AndroidUtil.postOnUiThread(new Runnable() {
            @Override
            public void run() {
              onInventoryLoaded(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR)
                      .setDebugMessage(e.getMessage() != null ? e.getMessage() : "unknown").build(),
                  new Billing.Purchases());
            }
          });
        }
      }

    });
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
