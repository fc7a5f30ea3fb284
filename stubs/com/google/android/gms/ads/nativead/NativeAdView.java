// Stands in for Google Mobile Ads' NativeAdView: a plain frame that keeps the ad's asset views.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
  public NativeAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setNativeAd(NativeAd ad) {
  }

  public void setHeadlineView(View view) {
  }

  public void setBodyView(View view) {
  }

  public void setImageView(View view) {
  }

  public void setMediaView(MediaView view) {
  }

  public void setCallToActionView(View view) {
  }
}
