/*
 * Decides whether banner and full-screen ads may be shown. updateBannerVisibility turns every ad
 * off once Prefs reports hasRun(); otherwise it enables the banner unless a non-tablet device is
 * in landscape. getBannerManager applies that check before it builds the activity's banner
 * manager. FullScreenAdsTimer keeps process-wide static state (the time of the last interstitial
 * and a play counter): onInterstitialShown resets it, incrementPlayCount raises it, and
 * shouldShowInterstitial compares it with limits read from Prefs.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.AdsSettings;
import com.ixneren.common.Proguard;
import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.Log;

import java.util.Locale;

public class AdsHelper {
    private static final String TAG = "AdsHelper";

    public static BannerManager getBannerManager(Activity activity) {
        // Visibility is recomputed first so the banner flag matches the current orientation when
        // the manager is created.
        updateBannerVisibility(activity);
        return BannerManager.create(activity);
    }

    static void updateBannerVisibility(Context context) {
        // Once hasRun() is true, disableAllAds is called and the orientation check is skipped
        // entirely.
        if (Prefs.getInstance(context).hasRun()) {
            AdsSettings.disableAllAds();
            return;
        }

        // not much space for a banner in landscape, unless on a tablet
        boolean notLandscape = true;

        // If resources are null, notLandscape stays true and the banner stays enabled.
        Resources resources = context.getResources();
        if (resources != null) {
            notLandscape = resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        }

        // Examples: a portrait phone enables the banner, a landscape phone disables it, and a
        // landscape tablet enables it.
        if (notLandscape || Flags.isTablet()) {
            AdsSettings.setAdEnabled(AdsSettings.AdType.BANNER, true);
        } else {
            AdsSettings.setAdEnabled(AdsSettings.AdType.BANNER, false);
        }
    }

    static class FullScreenAdsTimer {
        /**
         * Starts at 0, so before the first interstitial diffTime equals the current epoch millis
         * and the time check passes.
         */
        private static long lastShownTime = 0;
        /**
         * Counts plays since the last interstitial; onInterstitialShown resets it to 0.
         */
        private static int playCount = 0;

        enum Placement implements Proguard.Keep {
            PLAYER, POST_SHARE, BACK_NAVIGATION;
        }

        public static void onInterstitialShown(Placement placement) {
            Log.noOp();
            lastShownTime = System.currentTimeMillis();
            playCount = 0;
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("interstitialShown", placement.name());
        }

        /**
         * Example: a minimum of 60 s gives minMillis 60000, so a show 45 s ago (diffTime 45000) is
         * too soon. For PLAYER the play count must also reach the minimum, so 2 plays against a
         * minimum of 3 also returns false.
         */
        public static boolean shouldShowInterstitial(Context context, Placement placement) {
            int minMillis = Prefs.getInstance(context).getMinSecondsBetweenFullScreenAds() * 1000;

            long diffTime = System.currentTimeMillis() - getLastShownTime();

            boolean enoughTime = diffTime >= minMillis;

            new StringBuilder().append("last interstitial shown: ")
                    .append(TimeUtil.format2(Locale.US, diffTime, TimeUtil.FormatType.SHORT)).append(" enough? ").append(enoughTime);

            // Only the PLAYER placement counts plays; POST_SHARE and BACK_NAVIGATION check elapsed
            // time alone.
            if (placement == Placement.PLAYER) {
                int minPlayCount = Prefs.getInstance(context).getMinMoviePlaysBetweenFullScreenAds();
                new StringBuilder().append("play count: ").append(playCount).append(" min: ").append(minPlayCount);
                return enoughTime && playCount >= minPlayCount;
            } else {
                return enoughTime;
            }
        }

        public static long getLastShownTime() {
            Log.noOp();
            return lastShownTime;
        }

        public static void incrementPlayCount() {
            Log.noOp();
            playCount++;
        }
    }
}
