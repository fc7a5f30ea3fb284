package com.ixneren.ads.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of offer ids, shown by OfferWallActivity. A Gson model of ads_v8.cfg.
 */
public class OfferWall {
  private String name;
  private List<String> offerIds = new ArrayList<>();

  public String getName() {
    return name;
  }

  public List<String> getOfferIds() {
    return offerIds;
  }
}
