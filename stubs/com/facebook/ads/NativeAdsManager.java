// Stands in for Facebook Audience Network's NativeAdsManager: it serves no ads, so each load ends in
// an error and there is never a next ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {
  private Listener listener;

  public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void loadAds(NativeAdBase.MediaCacheFlag flag) {
    final Listener l = listener;
    if (l == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        l.onAdError(new AdError("No fill: Audience Network is a stand-in"));
      }
    });
  }

  public NativeAd nextNativeAd() {
    return null;
  }

  public interface Listener {
    void onAdsLoaded();

    void onAdError(AdError error);
  }
}
