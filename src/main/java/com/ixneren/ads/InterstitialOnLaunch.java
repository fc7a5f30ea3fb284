/*
 * Decides whether to show an interstitial ad at app launch and, if allowed, loads and shows it. A
 * one-time static init stores the ad unit, an optional app condition and an interval enforcer.
 * Callers then take the singleton and call showOnLoad from an activity, which shows an ad only
 * when the status is SHOWING and the interval has elapsed.
 */
package com.ixneren.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixneren.ads.lib.Interstitial;
import com.ixneren.common.AdsSettings;
import com.ixneren.common.IntervalEnforcer;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.experiments.ExperimentList;
import com.ixneren.common.android.experiments.ExperimentUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class InterstitialOnLaunch
{
  private static final String TAG = "InterstitialOnLaunch";
  private static Callable<Boolean> condition = null;
  private static InterstitialOnLaunch instance;
  private static IntervalEnforcer intervalEnforcer;
  private static long intervalMs;
  private static boolean initialized = false;
  private final String adUnit;
  private Interstitial interstitial;
  
  private InterstitialOnLaunch(String adUnit)
  {
    this.adUnit = adUnit;
  }
  
  public static String[] getDefaultValues()
  {
    // Key/value pairs for remote config defaults: the on-load flag defaults to off and the
    // interval to 30 minutes, which is 1800000 ms written as a string.
    return new String[] { "show_interstitial_on_load", "false", "on_load_interstitial_show_interval_ms", String.valueOf(TimeUnit.MINUTES.toMillis(30L)) };
  }
  
  public static InterstitialOnLaunch getInstance()
  {
    // init must have run first.
    Log.mustBeTrueWithMessage(instance != null, "call init() first");
    return instance;
  }
  
  public static void init(Context context, String adUnit, int analyticsEventId, Callable<Boolean> condition)
  {
    // A repeat call is flagged here, and the early return keeps the state set by the first call.
    Log.mustBeTrueWithMessage(initialized ^ true, "Must be called only once");
    if (initialized) {
      return;
    }
    initialized = true;
    instance = new InterstitialOnLaunch(adUnit);
    ExperimentUtil.setAnalyticsEventId(ExperimentList.ExperimentId.DONT_SHOW_INTERSTITIAL_ON_LAUNCH, analyticsEventId);
    InterstitialOnLaunch.condition = condition;
    // The interval is read once here, so a later remote config change does not reach the enforcer
    // built below.
    intervalMs = RemoteConfigProviderFactory.getProvider().getLong("on_load_interstitial_show_interval_ms");
    intervalEnforcer = new IntervalEnforcer(context, intervalMs, "interOnLaunch");
  }
  
  public static boolean isInitialized()
  {
    return initialized;
  }
  
  private Status computeStatus(Context context)
  {
    // The experiment check runs before the initialization check, so this variant yields OFF even
    // before init.
    if ("not_shown_on_load".equals(ExperimentUtil.getVariant(context, ExperimentList.ExperimentId.DONT_SHOW_INTERSTITIAL_ON_LAUNCH))) {
      return Status.OFF;
    }
    if (!initialized) {
      return Status.ON_BUT_INAPPLICABLE;
    }
    if (!AdsSettings.isAdEnabled(AdsSettings.AdType.INTERSTITIAL)) {
      return Status.ADS_DISALLOWED;
    }
    if (!RemoteConfigProviderFactory.getProvider().getBoolean("show_interstitial_on_load")) {
      return Status.OFF;
    }
    try
    {
      Callable<Boolean> appCondition = condition;
      // A null condition counts as satisfied. If the condition throws, the error is logged and the
      // status falls through to SHOWING.
      if ((appCondition != null) && (!appCondition.call().booleanValue())) {
        return Status.ON_BUT_INAPPLICABLE;
      }
    }
    catch (Exception exception)
    {
      Log.logError(TAG, "app specific condition failed: ", exception);
    }
    return Status.SHOWING;
  }
  
  public Status getStatus(Context context)
  {
    return computeStatus(context);
  }
  
  public void showOnLoad(final Activity activity)
  {
    // Before init the status is never SHOWING, so intervalEnforcer, which init creates, is not
    // reached while it is still null.
    if (computeStatus(activity) != Status.SHOWING) {
      return;
    }
    if (!intervalEnforcer.isIntervalElapsed()) {
      return;
    }
    // A non-null interstitial means a load was already started, so repeated calls start no second
    // load. A failed load clears it so a later call can retry.
    if (interstitial == null)
    {
      interstitial = new Interstitial(activity, adUnit);
      interstitial.setListener(new InterstitialAdLoadCallback()
      {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError)
        {
          Log.logTrace(TAG, "failed loading on-load interstitial, " + loadAdError.getMessage());
          InterstitialOnLaunch.this.interstitial = null;
        }
        
        @Override
        public void onAdLoaded(InterstitialAd ad)
        {
          ad.show(activity);
          AnalyticsFactory.getAnalytics().trackUserEvent("interstitialShown");
          // The interval is marked only after an ad is shown, so a failed load does not hold back
          // the next attempt.
          intervalEnforcer.mark();
        }
      });
      interstitial.loadAd();
    }
  }
  
  public static enum Status
  {
    SHOWING,  OFF,  ON_BUT_INAPPLICABLE,  ADS_DISALLOWED;
    
    private Status() {}
  }
}
