// Stands in for the Amazon Mobile Ads SDK's banner AdLayout: an empty view whose loads end in "no fill".
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
  private AdListener listener;

  public AdLayout(Activity activity) {
    super(activity);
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

  public void destroy() {
    listener = null;
  }
}
