package com.ixneren.common.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

/**
 * Starts the shared services an app of the suite uses: analytics, remote config and ads.
 */
public class IxnerenApplication {

  /**
   * What to start; made by Features.Builder.
   */
  public static class Features {
    private AnalyticsBase analytics;
    private String adsAppId;
    private String[][] remoteConfigDefaults;

    public static class Builder {
      private final Features features = new Features();

      /** Analytics with Flurry, the backend that is always on. */
      public Builder setAnalytics(Context context, String flurryKey) {
        features.analytics = new AnalyticsBase(context, flurryKey);
        return this;
      }

      /** Adds Google Analytics, sampling the given percentage of users. */
      public Builder enableGoogleAnalytics(Context context, String propertyId, double samplePercent) {
        features.analytics.initGoogleAnalytics(context, propertyId, samplePercent);
        return this;
      }

      /** Adds Facebook app events. */
      public Builder enableFacebookAnalytics(Context context) {
        features.analytics.initFacebook(context);
        return this;
      }

      /** Adds Firebase Analytics. */
      public Builder enableFirebaseAnalytics(Context context) {
        features.analytics.initFirebase(context);
        return this;
      }

      /** The ads application id; ads are initialized only when it is set. */
      public Builder setAdsAppId(String adsAppId) {
        features.adsAppId = adsAppId;
        return this;
      }

      /** Remote config defaults as flat key, value arrays. */
      public Builder setRemoteConfigDefaults(String[]... keyValuePairs) {
        features.remoteConfigDefaults = keyValuePairs;
        return this;
      }

      public Features build() {
        return features;
      }
    }
  }

  public static void initialize(Application application, Features features) {
    if (features.analytics != null) {
      AnalyticsFactory.setAnalytics(features.analytics);
    }

    IxnerenRemoteConfigProvider remoteConfig = new IxnerenRemoteConfigProvider();
    remoteConfig.init(application, features.remoteConfigDefaults == null ? new String[0][] : features.remoteConfigDefaults);
    RemoteConfigProviderFactory.setProvider(remoteConfig);
    boolean debug = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    remoteConfig.scheduleRefresh(application, debug, false, false);

    if (features.adsAppId != null) {
      MobileAds.initialize(application, AdsInitListener.INSTANCE);
    }
  }

  public static void logInitializationStatus(InitializationStatus status) {
    Log.logDebug("IxnerenApplication", "Ads initialized: " + status);
  }
}
