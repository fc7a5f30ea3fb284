/*
 * Wraps the Play Billing client. setup builds one client on the application context and hands the
 * new instance, with the connection result, to its listener. After that, queryPurchases and
 * queryInventory return synchronously and throw BillingException on any non-OK response. Purchase
 * updates reach the client's single listener, which forwards them to whichever listener
 * launchPurchaseFlow stored last. consume reports through a callback, and describe and
 * appendResult format a BillingResult as text.
 */
package com.ixneren.common.android.billing.gplaylib;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A connected Play Billing client with blocking queries. Purchase updates go to the listener of
 * the purchase flow that is running.
 */
public class Billing {

  public interface SetupListener {
    void onSetupFinished(Billing billing, BillingResult result);
  }

  public interface ConsumeResult {
    void onConsumed(BillingResult result, Purchase purchase);
  }

  /**
   * The purchases the user owns, by product id.
   */
  public static class Purchases {
    private final Map<String, Purchase> bySku = new HashMap<String, Purchase>();

    public Purchases() {
    }

    void add(Purchase purchase) {
      // A purchase that covers several product ids is stored under each of them. A later purchase
      // with the same id replaces the earlier entry.
      for (String sku : purchase.getSkus()) {
        bySku.put(sku, purchase);
      }
    }

    public Purchase getPurchase(String sku) {
      return bySku.get(sku);
    }

    public boolean contains(String sku) {
      return bySku.containsKey(sku);
    }

    public String describe() {
      // Gives only the ids, in the HashMap's order, which is not fixed.
      return bySku.keySet().toString();
    }
  }

  /**
   * The details of the products that were asked for, by product id.
   */
  public static class Inventory {
    /**
     * Filled by queryDetails from the details callback. The latch there makes the entries visible
     * to the caller once await returns.
     */
    private final Map<String, SkuDetails> bySku = new HashMap<String, SkuDetails>();

    public SkuDetails getSkuDetails(String sku) {
      return bySku.get(sku);
    }
  }

  private final BillingClient client;
  /**
   * Volatile so a listener set by launchPurchaseFlow is seen by the thread that runs the client's
   * update callback. It stays set after the flow ends.
   */
  private volatile PurchasesUpdatedListener purchaseListener;

  private Billing(Context context) {
    // The application context keeps the client from holding on to an Activity.
    client = BillingClient.newBuilder(context.getApplicationContext())
        .enablePendingPurchases()
        .setListener(new PurchasesUpdatedListener() {
          @Override
          public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            // Read once into a local so a concurrent change of the field can't swap listeners
            // between the null check and the call. Updates that arrive with no listener set are
            // dropped.
            PurchasesUpdatedListener l = purchaseListener;
            if (l != null) {
              l.onPurchasesUpdated(result, purchases);
            }
          }
        })
        .build();
  }

  /**
   * Connects; the listener gets this Billing and the connection's result.
   */
  public static void setup(Context context, final SetupListener listener) {
    // Each call makes a new Billing and a new connection. The listener receives the instance
    // whether or not the result is OK, so callers must check the result before querying.
    final Billing billing = new Billing(context);
    billing.client.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        listener.onSetupFinished(billing, result);
      }

      @Override
      public void onBillingServiceDisconnected() {
        // the next setup connects again
      }
    });
  }

  public Purchases queryPurchases() throws BillingException {
    Purchases purchases = new Purchases();
    // In-app products come first, then subscriptions. A failure for either type throws and
    // discards what the first query found.
    for (String type : new String[] {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
      Purchase.PurchasesResult result = client.queryPurchases(type);
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        throw new BillingException("Purchases query failed: " + describe(result.getBillingResult()));
      }
      for (Purchase purchase : result.getPurchasesList()) {
        purchases.add(purchase);
      }
    }
    return purchases;
  }

  /**
   * Blocks until the details arrive, so asking for products must not happen on the UI thread.
   */
  public Inventory queryInventory(List<String> inAppSkus, List<String> subscriptionSkus) throws BillingException {
    Inventory inventory = new Inventory();
    queryDetails(inventory, inAppSkus, BillingClient.SkuType.INAPP);
    queryDetails(inventory, subscriptionSkus, BillingClient.SkuType.SUBS);
    return inventory;
  }

  private void queryDetails(final Inventory inventory, List<String> skus, String type) throws BillingException {
    // A null or empty list sends no request, so the inventory simply has no entries of that type.
    if (skus == null || skus.isEmpty()) {
      return;
    }
    // The callback fills answer[0] and counts down. The calling thread waits up to 30 seconds,
    // then reads the result, throwing on timeout, on interruption or on a non-OK code.
    final CountDownLatch done = new CountDownLatch(1);
    final BillingResult[] answer = new BillingResult[1];
    client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(new ArrayList<String>(skus)).setType(type).build(),
        new SkuDetailsResponseListener() {
          @Override
          public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
            answer[0] = result;
            if (details != null) {
              for (SkuDetails d : details) {
                inventory.bySku.put(d.getSku(), d);
              }
            }
            done.countDown();
          }
        });
    try {
      if (!done.await(30, TimeUnit.SECONDS)) {
        throw new BillingException("Product details query timed out");
      }
    } catch (InterruptedException e) {
      throw new BillingException("Product details query interrupted");
    }
    if (answer[0].getResponseCode() != BillingClient.BillingResponseCode.OK) {
      throw new BillingException("Product details query failed: " + describe(answer[0]));
    }
  }

  public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails, PurchasesUpdatedListener listener) throws BillingException {
    // Stored before launching, so an update that arrives during the flow finds this listener.
    purchaseListener = listener;
    BillingResult result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      throw new BillingException("Purchase flow failed: " + describe(result));
    }
  }

  public void consume(final Purchase purchase, final ConsumeResult consumeResult) {
    client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
        new ConsumeResponseListener() {
          @Override
          public void onConsumeResponse(BillingResult result, String purchaseToken) {
            // Passes the original Purchase rather than the returned token, so the caller can tell
            // which purchase finished.
            consumeResult.onConsumed(result, purchase);
          }
        });
  }

  public static String describe(BillingResult result) {
    // Code 3 with debug message "m" gives "response 3 (m) ", trailing space included.
    return "response " + result.getResponseCode() + " (" + result.getDebugMessage() + ") ";
  }

  public static void appendResult(StringBuilder sb, String name, BillingResult result) {
    sb.append(name).append(": ").append(describe(result)).append('\n');
  }
}
