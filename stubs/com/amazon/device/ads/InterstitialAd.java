// Stands in for the Amazon Mobile Ads SDK's InterstitialAd: loads end in "no fill", so nothing shows.
package com.amazon.device.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
  private AdListener listener;

  public InterstitialAd(Activity activity) {
  }

  public void setTimeout(int timeoutMillis) {
  }

  public void setListener(AdListener listener) {
    this.listener = listener;
  }

  public boolean loadAd() {
    AdError.reportNoFill(this, listener);
    return true;
  }

  public boolean loadAd(AdTargetingOptions options) {
    return loadAd();
  }

  public boolean showAd() {
    return false;
  }
}
