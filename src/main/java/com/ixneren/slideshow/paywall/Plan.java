package com.ixneren.slideshow.paywall;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.ixneren.photosuite.Sku;

/**
 * A product the store sells, with the title, description and price the store answered for it.
 */
public class Plan {

  /**
   * The kind of product, named as the store names it.
   */
  public enum Type {
    SUBSCRIPTION(BillingClient.SkuType.SUBS),
    IN_APP(BillingClient.SkuType.INAPP);

    private final String name;

    Type(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  private final Sku sku;
  private final SkuDetails details;

  Plan(Sku sku, SkuDetails details) {
    this.sku = sku;
    this.details = details;
  }

  SkuDetails getSkuDetails() {
    return details;
  }

  public Sku getSku() {
    return sku;
  }

  public Type getType() {
    return sku.isRecurring() ? Type.SUBSCRIPTION : Type.IN_APP;
  }

  public String getTitle() {
    return details.getTitle();
  }

  public String getDescription() {
    return details.getDescription();
  }

  /**
   * The price as the store formats it, with its currency symbol.
   */
  public String getPriceText() {
    return details.getPrice();
  }

  public double getPrice() {
    return details.getPriceAmountMicros() / 1000000.0;
  }

  /**
   * The ISO 4217 code of the price's currency.
   */
  public String getCurrencyCode() {
    return details.getPriceCurrencyCode();
  }
}
