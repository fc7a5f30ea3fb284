/*
 * Wraps a Google Mobile Ads interstitial for one activity and ad unit. loadAd returns early when
 * interstitials are disabled in settings or the network is down; otherwise it posts a load to the
 * main thread. The load callback stores the ad, sets the loaded flag and forwards the result to an
 * optional listener. show displays the stored ad only while loaded and clears the flag, so one ad
 * is shown at most once. When reloadAfterShow is set, dismissing the ad starts the next load. The
 * listener is read when a callback fires, so setting it any time before then is enough.
 */
package com.ixneren.ads.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixneren.common.AdsSettings;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NetworkUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class Interstitial implements Proguard.KeepMethods {
  private static final String logTag = Interstitial.class.getSimpleName();
  /**
   * True only between a successful load and the next show or failed load; isReady and show both
   * depend on it.
   */
  private AtomicBoolean loaded = new AtomicBoolean(false);
  private InterstitialAdLoadCallback listener;
  private String adUnitId;
  private InterstitialAd ad;
  private Activity activity;
  private Handler handler;
  /**
   * Read in the dismiss callback, not in show, so a change made while the ad is on screen still
   * applies at dismissal.
   */
  private boolean reloadAfterShow = false;
  public Interstitial(Activity context, String adUnitId) {
    try {
      activity = context;
      handler = new Handler(Looper.getMainLooper());
      this.adUnitId = adUnitId;
    } catch (Throwable t) {
      Log.logError(logTag, "error: ", t);
      HandledExceptionLoggerFactory.getLogger().logException(t);
    }
  }

  public boolean isReady() {
    return loaded.get();
  }

  public void loadAd() {
    // These early returns do not notify the listener, so a caller waiting on the load callback
    // gets no result.
    if (!AdsSettings.isAdEnabled( AdsSettings.AdType.INTERSTITIAL)) {
      return;
    }
    if (!NetworkUtil.isNetworkAvailable(activity)) {
      return;
    }

    // The Mobile Ads SDK expects loads on the main thread. The loaded check runs inside the posted
    // task, so two quick loadAd calls made before either load finishes each send a request.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!loaded.get()) {
          AdRequest request = new AdRequest.Builder().build();
          InterstitialAd.load(activity,adUnitId, request,
                  new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                      Log.noOpWithMessage(interstitialAd.getResponseInfo().getMediationAdapterClassName());
                      try {
                        loaded.set(true);
                        ad = interstitialAd;
                        if (listener != null) {
                          listener.onAdLoaded(ad);
                        }
                      } catch (Throwable t) {
                        Log.logError(logTag, "error: ", t);
                        HandledExceptionLoggerFactory.getLogger().logException(t);
                      }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                      Log.noOp();
                      Log.logDebug(logTag, "Failed loading ad: " + loadAdError.getMessage());
                      try {
                        // A failed load clears the stored ad, so show returns false until a later
                        // load succeeds.
                        loaded.set(false);
                        ad = null;
                        if (listener != null) {
                          listener.onAdFailedToLoad(loadAdError);
                        }
                      } catch (Throwable t) {
                        Log.logError(logTag, "error: ", t);
                        HandledExceptionLoggerFactory.getLogger().logException(t);
                      }
                    }
                  } );
        } else {
          Log.logDebug(logTag, "Already loaded, not-reloading");
        }
      }
    });
  }

  public void setListener(InterstitialAdLoadCallback listener) {
    this.listener = listener;
  }

  /**
   * Returns true only when ad.show ran without throwing; a throw is logged and reported and gives
   * false.
   */
  public boolean show() {
    if (!loaded.get()) {
      Log.logDebug(logTag, "Not loaded, not showing");
      return false;
    }

    if (ad == null) Log.assertFailed("provider is null");
    try {
      Log.noOp();
      // A new content callback is attached on each show, replacing any earlier one on the same ad
      // object.
      ad.setFullScreenContentCallback(new FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
          Log.noOp();
          try {
            // Reloading on dismissal means a fresh request is never sent while the current ad is
            // still on screen.
            if (reloadAfterShow) {
              loadAd();
            }
          } catch (Throwable t) {
            Log.logError(logTag, "error: ", t);
            HandledExceptionLoggerFactory.getLogger().logException(t);
          }

        }

        @Override
        public void onAdImpression() {
          super.onAdImpression();
        }
      });
      ad.show(activity);
      // Clearing the flag right after show makes isReady false, so a second show call returns
      // false until a reload completes.
      loaded.set(false);
      return true;
    } catch (Throwable t) {
      Log.logError(logTag, "error: ", t);
      HandledExceptionLoggerFactory.getLogger().logException(t);
      return false;
    }
  }

  public void setReloadAfterShow(boolean reloadAfterShow) {
    this.reloadAfterShow = reloadAfterShow;
  }

  public void destroy() {
  }
}
