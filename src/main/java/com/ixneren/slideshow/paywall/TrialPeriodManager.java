package com.ixneren.slideshow.paywall;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixneren.common.android.RemoteConfigProvider;
import com.ixneren.common.android.RemoteConfigProviderFactory;

import java.util.concurrent.TimeUnit;

/**
 * The free trial: it can be started once, runs for the number of days remote config gives
 * (7 by default) from its activation date, and then expires for good.
 */
public class TrialPeriodManager {
  private static final String PREFS_NAME = "paywall_trial";
  static final String KEY_ACTIVATION_TIME = "activationTime";
  static final String KEY_TRIAL_DAYS = "smTrialDays";
  static final String DEFAULT_TRIAL_DAYS = "7";

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  private static long getActivationTime(Context context) {
    return getPrefs(context).getLong(KEY_ACTIVATION_TIME, 0L);
  }

  private static int getTrialDays() {
    RemoteConfigProvider config = RemoteConfigProviderFactory.getProvider();
    return config == null ? Integer.parseInt(DEFAULT_TRIAL_DAYS) : config.getInt(KEY_TRIAL_DAYS);
  }

  /**
   * Records now as the activation date, unless a trial was already activated.
   */
  public static void activateTrial(Context context) {
    if (canStartTrial(context)) {
      getPrefs(context).edit().putLong(KEY_ACTIVATION_TIME, System.currentTimeMillis()).commit();
    }
  }

  public static boolean canStartTrial(Context context) {
    return getActivationTime(context) == 0L;
  }

  public static boolean isInTrialPeriod(Context context) {
    long activationTime = getActivationTime(context);
    long now = System.currentTimeMillis();
    return activationTime != 0L && now >= activationTime
        && now < activationTime + TimeUnit.DAYS.toMillis(getTrialDays());
  }

  /**
   * Whole days left, counting a started day as a day; 0 outside the trial.
   */
  public static int getTrialDaysLeft(Context context) {
    if (!isInTrialPeriod(context)) {
      return 0;
    }
    long left = getActivationTime(context) + TimeUnit.DAYS.toMillis(getTrialDays()) - System.currentTimeMillis();
    return (int) ((left + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1));
  }

  public static long getDaysSinceTrialActivation(Context context) {
    return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - getActivationTime(context));
  }

  /**
   * Blocking: asks the store for the user's purchases, so it must run off the UI thread. The trial
   * is offered only to users who never started one and own no plan.
   */
  public static boolean isTrialAvailable(Context context) {
    if (!canStartTrial(context)) {
      return false;
    }
    PayWall payWall = PayWall.getInstance();
    return payWall.refresh() && !payWall.hasSubscription() && !payWall.hasRemoveAdsPurchase();
  }
}
