// Stands in for Google Mobile Ads' AdListener: the callbacks an ad's load and display report to.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() {
  }

  public void onAdFailedToLoad(LoadAdError error) {
  }

  public void onAdOpened() {
  }

  public void onAdClicked() {
  }

  public void onAdClosed() {
  }

  public void onAdImpression() {
  }
}
