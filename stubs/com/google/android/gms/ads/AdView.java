// Stands in for Google Mobile Ads' banner AdView: an empty view whose every load ends in "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  private AdListener listener;

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize size) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  /**
   * There is no check that the size and unit id are set, while the SDK throws
   * IllegalStateException when either is missing.
   */
  public void loadAd(AdRequest request) {
    final AdListener l = listener;
    if (l == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        l.onAdFailedToLoad(LoadAdError.noFill());
      }
    });
  }

  public ResponseInfo getResponseInfo() {
    return null;
  }

  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
    listener = null;
  }
}
