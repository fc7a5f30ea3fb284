/*
 * Wraps a NativeAdsManager so that a load is requested at most once per helper. Load results pass
 * through to the caller's listener, and the last outcome is kept in a flag.
 */
package com.ixneren.facebook;

import android.content.Context;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdsManager;
import com.ixneren.common.android.HandledExceptionLoggerFactory;

public class FbNativeAdsHelper {

    private NativeAdsManager adsManager;
    private boolean loadRequested;
    private boolean adsLoaded = false;


    public FbNativeAdsHelper(Context context, String adUnitId, int adsToRequest, final NativeAdsManager.Listener listener) {
        adsManager = new NativeAdsManager(context, adUnitId, adsToRequest);
        // The flag is updated before the caller's listener runs, so isAdsLoaded already reflects
        // the outcome inside that listener.
        adsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdError(AdError adError) {
                adsLoaded = false;
                listener.onAdError(adError);
            }

            @Override
            public void onAdsLoaded() {
                adsLoaded = true;
                listener.onAdsLoaded();
            }
        });
    }

    public NativeAd nextNativeAd(){
        return adsManager.nextNativeAd();
    }

    public boolean isAdsLoaded() {
        return adsLoaded;
    }

    public void loadAds() {
        // loadRequested is set only after loadAds returns without throwing, so a call that threw
        // can be retried. A later onAdError does not clear it, so no second load is requested.
        if (!loadRequested) {
            try {
                adsManager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
                loadRequested = true;
            }catch (Throwable t){
                HandledExceptionLoggerFactory.getLogger().logException(t);
            }
        }
    }
}
