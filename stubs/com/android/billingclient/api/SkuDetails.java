// Stands in for Google Play Billing's SkuDetails: read from the product's JSON, as Play hands it over.
// The stand-in store knows no prices: it answers a product it does not list with its id and type only.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  private final JSONObject json;

  public SkuDetails(String jsonSkuDetails) throws JSONException {
    this.json = new JSONObject(jsonSkuDetails);
  }

  SkuDetails(String sku, String type) {
    json = new JSONObject();
    try {
      json.put("productId", sku);
      json.put("type", type);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public String getSku() {
    return json.optString("productId");
  }

  public String getType() {
    return json.optString("type");
  }

  public String getTitle() {
    return json.optString("title");
  }

  public String getDescription() {
    return json.optString("description");
  }

  public String getPrice() {
    return json.optString("price");
  }

  public long getPriceAmountMicros() {
    return json.optLong("price_amount_micros");
  }

  public String getPriceCurrencyCode() {
    return json.optString("price_currency_code");
  }
}
