// Stands in for the Amazon Mobile Ads SDK's AdListener.
package com.amazon.device.ads;

public interface AdListener {
  void onAdLoaded(Ad ad, AdProperties adProperties);

  void onAdFailedToLoad(Ad ad, AdError error);

  void onAdExpanded(Ad ad);

  void onAdDismissed(Ad ad);
}
