/*
 * Adapts an Amazon ads SDK interstitial to the mediation InterstitialProvider interface. init
 * requires exactly a placement id and an app key. load creates a new InterstitialAd and forwards
 * its callbacks, with FILL and CLICK events, to the listener in the field. showInterstitial
 * displays the most recently loaded ad and counts an impression only when the SDK reports success.
 * load has to run before showInterstitial can succeed; on API 15 and below, load reports failure
 * straight away without contacting the SDK.
 */
package com.cyleno.providers.amazon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.cyleno.CyleNo;
import com.cyleno.adevents.AdEventTracker;
import com.cyleno.adevents.AdEventType;
import com.cyleno.common.android.ErrorReporter;
import com.cyleno.common.android.Logger;
import com.cyleno.common.android.PermissionUtils;
import com.cyleno.common.android.Proguard;
import com.cyleno.mediation.AdError;
import com.cyleno.mediation.AdListener;
import com.cyleno.mediation.InterstitialProvider;
import com.cyleno.mediation.ProviderException;

public class AmazonInterstitialProvider implements Proguard.KeepMethods, InterstitialProvider {
    protected static final String TAG = AmazonInterstitialProvider.class.getSimpleName();

    private String placementId;
    private AdListener listener;
    private InterstitialAd interstitialAd;
    private String appKey;


    /**
     * Any count other than two is rejected before casting, so zero, one or three params all raise
     * ProviderException. A non-String in either slot is caught, reported and rethrown.
     */
    public void init(Object... params) throws ProviderException {
        if (params.length != 2) {
            throw new ProviderException("Expecting 1 param, got: " + params.length);
        }

        try {
            placementId = (String) (params[0]);
            appKey = (String) (params[1]);
        } catch (Throwable e) {
            Logger.log("error: ", e);
            ErrorReporter.getInstance().report(e);
            throw new ProviderException("Error initializing FacebookBanenrProvider: ", e);
        }
    }

    @Override
    public void destroy() {
        // this method intentionally left blank
    }

    @Override
    public void load(Context context) {
        try {
            Logger.log();
            // ICE_CREAM_SANDWICH_MR1 is API 15, so devices at 15 or lower get an immediate UNKNOWN
            // failure, and no REQUEST event is tracked.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (listener != null) {
                    listener.onFailedToLoad(AdError.UNKNOWN);
                }
                return;
            }

            Activity activity = (Activity) context;
            // Set before creating the ad so the key of this load is in effect for the request.
            AdRegistration.setAppKey(appKey);
            // A non-null test-device list only enables SDK logging.
            if (CyleNo.getProviderTestDevices("amazon") != null) {
                Logger.log("Debug settings - using AMAZON test devices");
                AdRegistration.enableLogging(true);
            }
            // Each load replaces the previous interstitial, and showInterstitial always uses the
            // one in the field.
            interstitialAd = new InterstitialAd(activity);
            // 20000 ms allows a 20 second timeout, twice the banner's.
            interstitialAd.setTimeout(20000);
            interstitialAd.setListener(new DefaultAdListener() {
                @Override
                public void onAdLoaded(Ad ad, AdProperties adProperties) {
                    try {
                        Logger.log();

                        // FILL is recorded before the listener is notified.
                        AdEventTracker.getInstance().trackEvent(AdEventType.FILL, placementId);

                        Logger.log("loaded");
                        if (listener != null) {
                            listener.onLoaded("AmazonInterstitialProvider");
                        }
                    } catch (Throwable e) {
                        Logger.log("error: ", e);
                        ErrorReporter.getInstance().report(e);
                    }
                }

                @Override
                public void onAdFailedToLoad(Ad ad, com.amazon.device.ads.AdError error) {
                    try {
                        Logger.log();
                        Logger.log("failed with code: " + error.getMessage());
                        if (null != listener) {
                            // AmazonErrorMapper converts the SDK error into the mediation AdError.
                            listener.onFailedToLoad(AmazonErrorMapper.map(error));
                        }
                    } catch (Throwable e) {
                        Logger.log("error: ", e);
                        ErrorReporter.getInstance().report(e);
                    }
                }

                @Override
                public void onAdExpanded(Ad ad) {
                    try {
                        // Expansion is treated as a click and tracked before the listener hears of
                        // it.
                        AdEventTracker.getInstance().trackEvent(AdEventType.CLICK, placementId);
                        if (listener != null) {
                            listener.onClicked();
                        }
                    } catch (Throwable e) {
                        Logger.log("error: ", e);
                        ErrorReporter.getInstance().report(e);
                    }
                }

                @Override
                public void onAdDismissed(Ad ad) {
                    try {
                        if (listener != null) {
                            listener.onDismissed();
                        }
                    } catch (Throwable e) {
                        Logger.log("error: ", e);
                        ErrorReporter.getInstance().report(e);
                    }
                }

            });


            // Geo targeting is enabled only when fine location permission is granted.
            if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AdTargetingOptions adOptions = new AdTargetingOptions();
                adOptions.enableGeoLocation(true);
                interstitialAd.loadAd(adOptions);
            } else {
                interstitialAd.loadAd();
            }
            // REQUEST is recorded only when creating and starting the load did not throw.
            AdEventTracker.getInstance().trackEvent(AdEventType.REQUEST, placementId);
        } catch (Throwable e) {
            Logger.log("error: ", e);
            ErrorReporter.getInstance().report(e);
            // An exception from the listener's own onFailedToLoad is also caught and reported
            // here, so this error path does not throw out of load.
            try {
                if (listener != null) {
                    listener.onFailedToLoad(AdError.UNKNOWN);
                }
            } catch (Throwable ee) {
                Logger.log("error: ", ee);
                ErrorReporter.getInstance().report(ee);
            }
        }
    }

    @Override
    public boolean showInterstitial(Context context) {
        // Stays false when showAd returns false or anything throws, including the
        // NullPointerException raised when load never created an ad.
        boolean success = false;
        try {
            Logger.log();
            success = interstitialAd.showAd();
            if (success) {
                // An impression is counted only after the SDK confirms the ad was shown.
                AdEventTracker.getInstance().trackEvent(AdEventType.IMPRESSION, placementId);
            }
        } catch (Throwable e) {
            Logger.log("error: ", e);
            ErrorReporter.getInstance().report(e);
        }
        return success;
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }
}
