// Stands in for Google Mobile Ads' NativeAd (the stand-in loader never fills, so none is made).
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import java.util.List;

/**
 * Declares only some of the SDK's getters; getStarRating, getStore and getPrice are absent.
 */
public abstract class NativeAd {
  public abstract ResponseInfo getResponseInfo();

  public abstract String getAdvertiser();

  public abstract String getHeadline();

  public abstract String getBody();

  public abstract String getCallToAction();

  public abstract Image getIcon();

  public abstract List<Image> getImages();

  public abstract MediaContent getMediaContent();

  public abstract AdChoicesInfo getAdChoicesInfo();

  public abstract void destroy();

  public abstract static class Image {
    public abstract Drawable getDrawable();
  }

  public abstract static class AdChoicesInfo {
    public abstract CharSequence getText();

    public abstract List<Image> getImages();
  }

  public interface OnNativeAdLoadedListener {
    void onNativeAdLoaded(NativeAd ad);
  }
}
