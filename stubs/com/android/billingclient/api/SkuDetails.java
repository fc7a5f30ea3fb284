// Stands in for Google Play Billing's SkuDetails: read from the product's JSON, as Play hands it over.
// The stand-in store describes each product asked for by one plain rule (see the package-private
// constructor): no product is priced by name.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  private final JSONObject json;

  public SkuDetails(String jsonSkuDetails) throws JSONException {
    this.json = new JSONObject(jsonSkuDetails);
  }

  /**
   * The store's answer for a product asked for: titled by its id, priced 0.99 a month of its
   * period in the currency of the device's locale (US dollars for a locale without a country). A
   * subscription renews each year when its id says "annual", else each month; a one-time product
   * costs 0.99.
   */
  SkuDetails(String sku, String type) {
    json = new JSONObject();
    Locale locale = Locale.getDefault();
    Currency currency;
    try {
      currency = Currency.getInstance(locale);
    } catch (IllegalArgumentException e) {
      currency = Currency.getInstance("USD");
    }
    boolean subscription = BillingClient.SkuType.SUBS.equals(type);
    boolean annual = subscription && sku.contains("annual");
    long micros = (annual ? 12 : 1) * 990000L;
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);
    format.setCurrency(currency);
    try {
      json.put("productId", sku);
      json.put("type", type);
      json.put("title", sku);
      json.put("description", sku);
      json.put("price", format.format(micros / 1000000.0));
      json.put("price_amount_micros", micros);
      json.put("price_currency_code", currency.getCurrencyCode());
      if (subscription) {
        json.put("subscriptionPeriod", annual ? "P1Y" : "P1M");
      }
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
