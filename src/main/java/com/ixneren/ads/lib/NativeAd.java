/*
 * Looks up a native ad unit id from the running app's package and a placement name, builds an
 * AdLoader for it, and holds the loaded native ad for display code. create reads the static
 * registry filled in the static block and builds a private instance. loadAd sends a request when
 * native ads are enabled and none is loaded. A successful load stores the ad, sets the loaded flag
 * and calls the listener's onAdLoaded. A failed load clears both and passes the error on. Every
 * content accessor returns null until an ad is stored, and destroy releases the stored ad.
 */
package com.ixneren.ads.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.ixneren.common.AdsSettings;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeAd implements Proguard.KeepMethods {
  private static final String logTag = NativeAd.class.getSimpleName();
  /**
   * Keys are "package:placement", e.g. "com.ixneren.slideshow:downloadpacks".
   */
  private static Map<String, String> adUnitIds = new HashMap<String, String>();
  private AdLoader adLoader;
  /**
   * Set true on load and false only on load failure; destroy does not reset it, so loadAd stays a
   * no-op afterwards.
   */
  private AtomicBoolean loaded = new AtomicBoolean(false);
  /**
   * The SDK's AdListener type serves as a plain callback; only onAdLoaded and onAdFailedToLoad are
   * forwarded to it.
   */
  private AdListener listener;
  private com.google.android.gms.ads.nativead.NativeAd nativeAd;

  // Ad unit ids by app package and placement
  static {
    // Each call stores one "package:placement" key; registering the same pair twice keeps the
    // later id.
    registerAdUnit("com.ixneren.facechanger", "doclist", "YOUR_AD_UNIT_ID_1");
    registerAdUnit("com.ixneren.facechanger", "mainfeed", "YOUR_AD_UNIT_ID_2");
    registerAdUnit("com.ixneren.facechanger", "downloadpacks", "YOUR_AD_UNIT_ID_3");
    registerAdUnit("com.ixneren.slideshow", "downloadpacks", "YOUR_AD_UNIT_ID_4");
    registerAdUnit("com.ixneren.collagemaker", "downloadpacks", "YOUR_AD_UNIT_ID_5");
  }

  /**
   * Private so instances come only from create, which resolves the ad unit id first.
   */
  private NativeAd(Context context, String adUnitId) {
    try {
      Context appContext = context.getApplicationContext();

      adLoader = new AdLoader.Builder(context, adUnitId)
              .forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd advertisement) {

                  ResponseInfo info = advertisement.getResponseInfo();
                  // The ternary binds before the concatenation: with response info the adapter
                  // class name is used, otherwise "" plus the advertiser, so a null advertiser
                  // gives the text "null".
                  String adNetworkClass = info != null ? info.getMediationAdapterClassName() : "" + advertisement.getAdvertiser();
                  Log.noOpWithMessage(adNetworkClass);

                  try {
                    loaded.set(true);
                    nativeAd = advertisement;
                    if (listener != null) {
                      listener.onAdLoaded();
                    }
                  } catch (Throwable t) {
                    Log.logError(logTag, "error: ", t);
                    HandledExceptionLoggerFactory.getLogger().logException(t);
                  }
                }
              })
              .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                  Log.noOpWithMessage(error.getMessage());
                  try {
                    loaded.set(false);
                    nativeAd = null;
                    if (listener != null) {
                      listener.onAdFailedToLoad(error);
                    }
                  } catch (Throwable t) {
                    Log.logError(logTag, "error: ", t);
                    HandledExceptionLoggerFactory.getLogger().logException(t);
                  }
                }

                @Override
                public void onAdClicked() {
                  super.onAdClicked();
                }
              })
              .withNativeAdOptions(
                      new NativeAdOptions.Builder()
                              .build()
              )
              .build();

      Handler handler = new Handler(Looper.getMainLooper());

    } catch (Throwable t) {
      Log.logError(logTag, "error: ", t);
      HandledExceptionLoggerFactory.getLogger().logException(t);
    }
  }

  public void destroy() {
    // Safe to call before any load; does nothing when no ad is stored.
    if (nativeAd == null) return;
    nativeAd.destroy();
  }

  /**
   * An unregistered pair is logged and falls back to an empty ad unit id, but an instance is still
   * returned. E.g. package com.ixneren.facechanger with placement doclist looks up
   * "com.ixneren.facechanger:doclist".
   */
  public static NativeAd create(Context context, String placement) {
    // The key is built from the package name of the calling context, so the same placement
    // resolves to a different id in each app.
    String currentApp = context.getPackageName();

    String id = adUnitIds.get(currentApp + ":" + placement);
    if (id == null) {
      Log.logTrace(logTag, "No ad unit id for app " + currentApp + " placement " + placement);
      id = "";
    }
    return new NativeAd(context, id);
  }

  private static void registerAdUnit(String app, String placement, String adUnitId) {
    adUnitIds.put(app + ":" + placement, adUnitId);
  }

  public com.google.android.gms.ads.nativead.NativeAd getAd() {
    return nativeAd;
  }

  /**
   * Returns the first AdChoices image, or null when there is no ad, no AdChoices info, or no
   * images.
   */
  public com.google.android.gms.ads.nativead.NativeAd.Image getAdChoicesIcon() {
    if (nativeAd == null) return null;
    if (nativeAd.getAdChoicesInfo() == null) return null;
    if (nativeAd.getAdChoicesInfo().getImages() == null || nativeAd.getAdChoicesInfo().getImages().isEmpty()) {
      return null;
    }
    return nativeAd.getAdChoicesInfo().getImages().get(0);
  }

  /**
   * Despite the name, returns the AdChoices text as a string, or null when the ad, the info or the
   * text is missing.
   */
  public String getAdChoicesUrl() {
    if (nativeAd == null) return null;
    if (nativeAd.getAdChoicesInfo() == null) return null;
    if (nativeAd.getAdChoicesInfo().getText() == null) return null;
    return nativeAd.getAdChoicesInfo().getText().toString();
  }

  public String getBody() {
    if (nativeAd == null) return null;
    return nativeAd.getBody();
  }

  public String getCallToAction() {
    if (nativeAd == null) return null;
    return nativeAd.getCallToAction();
  }

  public com.google.android.gms.ads.nativead.NativeAd.Image getIcon() {
    if (nativeAd == null) return null;
    return nativeAd.getIcon();
  }

  public com.google.android.gms.ads.nativead.NativeAd.Image getImage() {
    // Returns the first image only; null when no ad is stored or the image list is empty.
    if (nativeAd == null || nativeAd.getImages().size() == 0) return null;
    return nativeAd.getImages().get(0);
  }

  public MediaContent getMediaContent() {
    if (nativeAd == null) return null;
    return nativeAd.getMediaContent();
  }
  /**
   * Takes no value from the ad: returns "" once an ad is stored and null before that.
   */
  public String getSocialContext() {
    if (nativeAd == null) return null;
    return "";
  }

  /**
   * Same pattern as getSocialContext: an empty string when loaded, otherwise null.
   */
  public String getSubtitle() {
    if (nativeAd == null) return null;
    return "";
  }

  public String getTitle() {
    if (nativeAd == null) return null;
    return nativeAd.getHeadline();
  }

  public boolean isReady() {
    return loaded.get();
  }

  public void loadAd() {
    if (!AdsSettings.isAdEnabled( AdsSettings.AdType.NATIVE)) {
      return;
    }

    // Once an ad is stored, no new request is sent until a load failure clears the flag.
    if (loaded.get()) return;

    // The outcome arrives through the listeners attached when the loader was built in the
    // constructor.
    adLoader.loadAd(new AdRequest.Builder().build());
  }

  public void setListener(AdListener listener) {
    this.listener = listener;
  }
}
