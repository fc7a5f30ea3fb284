package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test-only answers of the billing stand-in: the products the account owns (a paid answer).
 */
public final class StoreAnswers {
  private StoreAnswers() {
  }

  public static void own(String sku, long purchaseTime) throws JSONException {
    JSONObject json = new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime)
        .put("purchaseToken", "token-" + sku);
    synchronized (BillingClient.purchases) {
      BillingClient.purchases.add(new Purchase(json.toString(), ""));
    }
  }

  public static void clear() {
    synchronized (BillingClient.purchases) {
      BillingClient.purchases.clear();
    }
  }
}
