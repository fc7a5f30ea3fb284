package com.ixneren.ads.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The house-ads configuration (ads_v8.cfg) as read by Gson: the offers, the named offer walls, and
 * the ad policy of each app, keyed by package id, with a default policy for the other apps.
 */
public class AdsConfiguration {
  private List<Offer> offers = new ArrayList<>();
  private List<OfferWall> offerwalls = new ArrayList<>();
  private Map<String, AppAdPolicy> policies = new HashMap<>();
  private AppAdPolicy defaultPolicy = new AppAdPolicy();

  /**
   * Never null: an app without its own policy gets the default one.
   */
  public AppAdPolicy getPolicyForPackageId(String packageId) {
    AppAdPolicy policy = policies.get(packageId);
    return policy == null ? defaultPolicy : policy;
  }

  public List<Offer> getOffers() {
    return offers;
  }

  /**
   * Null when no offer wall has that name.
   */
  public OfferWall getOfferwallByName(String name) {
    for (OfferWall offerWall : offerwalls) {
      if (offerWall.getName().equals(name)) {
        return offerWall;
      }
    }
    return null;
  }
}
