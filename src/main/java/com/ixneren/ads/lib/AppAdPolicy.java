package com.ixneren.ads.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The house ads one app shows: its offer wall, and the offers it may show full screen or as
 * incentivized downloads. A Gson model of ads_v8.cfg.
 */
public class AppAdPolicy {
  private String offerwallName;
  private List<String> fullscreenOfferIds = new ArrayList<>();
  private List<String> incentivizedOfferIds;

  public String getOfferwallName() {
    return offerwallName;
  }

  public List<String> getFullscreenOfferIds() {
    return fullscreenOfferIds;
  }

  /**
   * Null when the app offers no incentivized downloads.
   */
  public List<String> getIncentivizedOfferIds() {
    return incentivizedOfferIds;
  }
}
