// Stands in for Google Play Billing's SkuDetails: a product id and type (the stand-in store knows no prices).
package com.android.billingclient.api;

public class SkuDetails {
  private final String sku;
  private final String type;

  SkuDetails(String sku, String type) {
    this.sku = sku;
    this.type = type;
  }

  public String getSku() {
    return sku;
  }

  public String getType() {
    return type;
  }
}
