// Stands in for Google Play Billing's BillingClient (not on Maven Central). It answers unpaid: it
// connects, describes each product asked for with its price (SkuDetails' plain rule), owns only
// the purchases the package-private field below holds (which no main code fills; only a test in
// this package may add to it), and a purchase flow ends BILLING_UNAVAILABLE, with no purchase,
// unless a test made the account own the product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
  /** The purchases the account owns: none, unless a test in this package adds one. */
  static final List<Purchase> purchases = new ArrayList<>();

  private final PurchasesUpdatedListener listener;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public void startConnection(final BillingClientStateListener stateListener) {
    ready = true;
    handler.post(new Runnable() {
      @Override
      public void run() {
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
      }
    });
  }

  public void endConnection() {
    ready = false;
  }

  public boolean isReady() {
    return ready;
  }

  public Purchase.PurchasesResult queryPurchases(String skuType) {
    return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), owned());
  }

  public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
    final List<Purchase> owned = owned();
    handler.post(new Runnable() {
      @Override
      public void run() {
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned);
      }
    });
  }

  /** Answers one SkuDetails, with its price, for each asked product id. */
  public void querySkuDetailsAsync(final SkuDetailsParams params,
      final SkuDetailsResponseListener responseListener) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
          details.add(new SkuDetails(sku, params.type));
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
      }
    });
  }

  /**
   * Opens no purchase screen: the flow ends at once unavailable, or, when a test made the account
   * own the product, with that purchase.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    Purchase paid = null;
    for (Purchase p : owned()) {
      if (params.skuDetails != null && p.getSkus().contains(params.skuDetails.getSku())) {
        paid = p;
      }
    }
    final List<Purchase> bought = paid == null ? null : Collections.singletonList(paid);
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onPurchasesUpdated(bought != null ? result(BillingResponseCode.OK, "")
            : result(BillingResponseCode.BILLING_UNAVAILABLE, "Play Billing is not available in this build"), bought);
      }
    });
    return result(BillingResponseCode.OK, "");
  }

  public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
    boolean consumed = false;
    synchronized (purchases) {
      for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
        if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
          it.remove();
          consumed = true;
        }
      }
    }
    final BillingResult r = consumed ? result(BillingResponseCode.OK, "")
        : result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase");
    handler.post(new Runnable() {
      @Override
      public void run() {
        responseListener.onConsumeResponse(r, params.purchaseToken);
      }
    });
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params,
      final AcknowledgePurchaseResponseListener responseListener) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
      }
    });
  }

  private static List<Purchase> owned() {
    synchronized (purchases) {
      return new ArrayList<>(purchases);
    }
  }

  private static BillingResult result(int code, String message) {
    return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  public static final class BillingResponseCode {
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;
  }

  public static final class SkuType {
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";
  }
}
