/*
 * Adapts an Amazon ads SDK banner to the mediation BannerProvider interface. init stores the
 * placement id and app key, and load then builds a new AdLayout, attaches a listener and starts a
 * request. The listener turns SDK callbacks into AdEventTracker events and calls on whatever
 * AdListener is in the field at callback time. getView wraps the current layout in a BannerView
 * and counts an impression. Apart from init, which rethrows as ProviderException, failures are
 * logged and reported rather than thrown.
 */
package com.cyleno.providers.amazon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.cyleno.CyleNo;
import com.cyleno.adevents.AdEventTracker;
import com.cyleno.adevents.AdEventType;
import com.cyleno.common.android.DisplayUtils;
import com.cyleno.common.android.ErrorReporter;
import com.cyleno.common.android.Logger;
import com.cyleno.common.android.PermissionUtils;
import com.cyleno.common.android.Proguard;
import com.cyleno.mediation.AdListener;
import com.cyleno.mediation.BannerProvider;
import com.cyleno.mediation.BannerView;
import com.cyleno.mediation.ProviderException;

public class AmazonBannerProvider implements Proguard.KeepMethods, BannerProvider {

    private String placementId;
    private AdListener listener;
    private AdLayout adLayout;
    private String appKey;

    /**
     * Expects params[0] as the placement id and params[1] as the app key. Fewer than two params,
     * or a non-String in either slot, is caught, reported and rethrown as ProviderException. Extra
     * params are ignored, and null elements pass because casting null succeeds.
     */
    public void init(Object... params) throws ProviderException {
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
    public void load(Context context) {
        try {
            Logger.log();
            Activity activity = (Activity) context;

            // The app key is set through the static registration before each request, so the key
            // of the latest load is in effect when the layout is created.
            AdRegistration.setAppKey(appKey);
            // Any non-null test-device list for "amazon" only switches on SDK logging here; the
            // list itself is not passed to the SDK.
            if (CyleNo.getProviderTestDevices("amazon") != null) {
                Logger.log("Debug settings - using AMAZON test devices");
                AdRegistration.enableLogging(true);
            }

            // Each load makes a new layout and replaces the field. BannerView objects made earlier
            // by getView keep a reference to the layout they wrapped.
            adLayout = new AdLayout(activity);
            int adHeight = DisplayUtils.getAdHeight(activity);
            // Width fills the parent and height comes from DisplayUtils for this activity.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adHeight);
            adLayout.setLayoutParams(params);
            // 10000 ms gives the request a 10 second timeout.
            adLayout.setTimeout(10000);
            // The callbacks read the listener field when they fire, so a listener set after load
            // still receives them.
            adLayout.setListener(new DefaultAdListener() {
                @Override
                public void onAdLoaded(Ad ad, AdProperties adProperties) {
                    Logger.log();

                    // FILL is tracked before the listener is told, so it is recorded even if
                    // onLoaded throws.
                    AdEventTracker.getInstance().trackEvent(AdEventType.FILL, placementId);

                    Logger.log("loaded");
                    if (listener != null) {
                        try {
                            listener.onLoaded("AmazonBannerProvider");
                        } catch (Throwable e) {
                            Logger.log("error: ", e);
                            ErrorReporter.getInstance().report(e);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(Ad ad, AdError error) {
                    try {
                        Logger.log();
                        Logger.log("failed with code: " + error.getMessage());
                        if (null != listener) {
                            // The SDK error is translated into a mediation AdError by
                            // AmazonErrorMapper before it reaches the listener.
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
                        // An expanded banner is counted as a click: a CLICK event, then onClicked.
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

            // Geo targeting is requested only when fine location is granted; otherwise the ad
            // loads with default targeting.
            if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AdTargetingOptions adOptions = new AdTargetingOptions();
                adOptions.enableGeoLocation(true);
                adLayout.loadAd(adOptions);
            } else {
                adLayout.loadAd();
            }
            // REQUEST is tracked only after loadAd returns. If anything above throws, no REQUEST
            // is recorded and the listener gets UNKNOWN instead.
            AdEventTracker.getInstance().trackEvent(AdEventType.REQUEST, placementId);
        } catch (Throwable e) {
            Logger.log("error: ", e);
            ErrorReporter.getInstance().report(e);
            if (listener != null) {
                listener.onFailedToLoad(com.cyleno.mediation.AdError.UNKNOWN);
            }
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void pause() {
        // this method intentionally left blank
    }

    @Override
    public void resume() {
        // this method intentionally left blank
    }

    @Override
    public void destroy() {
        // Only the layout currently in the field is destroyed. A BannerView made from that same
        // layout shares it, so its view is destroyed too.
        try {
            Logger.log();
            if (adLayout != null) {
                adLayout.destroy();
            }
        } catch (Throwable e) {
            Logger.log("error: ", e);
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public BannerView getView() {
        BannerView adView = null;
        try {
            Logger.log();
            // IMPRESSION is counted on every getView call, even when load has not created a layout
            // yet.
            AdEventTracker.getInstance().trackEvent(AdEventType.IMPRESSION, placementId);
            // Copied into a final local so the anonymous view keeps this layout even if a later
            // load replaces the field.
            final AdLayout layout = adLayout;
            adView = new BannerView() {
                @Override
                public View getView() {
                    // Returns the layout that existed when this view was made, even after a
                    // later load.
                    return layout;
                }

                @Override
                public void destroy() {
                    // Destroys only the layout this view was made with.
                    if (layout != null) {
                        layout.destroy();
                    }
                }
            };
        } catch (Throwable e) {
            Logger.log("error: ", e);
            ErrorReporter.getInstance().report(e);
        }
        // Null only when building the wrapper threw.
        return adView;
    }
}
