package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test-only answers of the billing stand-in: the products it lists with prices, and the products
 * the account owns (a paid answer).
 */
public final class StoreAnswers {
  private StoreAnswers() {
  }

  public static void list(String sku, String type, String title, long priceMicros, String currency) throws JSONException {
    JSONObject json = new JSONObject().put("productId", sku).put("type", type).put("title", title)
        .put("description", title).put("price", currency + " " + priceMicros / 1000000.0)
        .put("price_amount_micros", priceMicros).put("price_currency_code", currency);
    synchronized (BillingClient.catalog) {
      BillingClient.catalog.add(new SkuDetails(json.toString()));
    }
  }

  public static void own(String sku, long purchaseTime) throws JSONException {
    JSONObject json = new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime)
        .put("purchaseToken", "token-" + sku);
    synchronized (BillingClient.purchases) {
      BillingClient.purchases.add(new Purchase(json.toString(), ""));
    }
  }

  public static void clear() {
    synchronized (BillingClient.catalog) {
      BillingClient.catalog.clear();
    }
    synchronized (BillingClient.purchases) {
      BillingClient.purchases.clear();
    }
  }
}
