package com.ixneren.slideshow.paywall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A watched rewarded video unlocks the premium features for a day from the moment of the reward.
 */
public class PaywallRewards {
  private static final String PREFS_NAME = "paywall_rewards";
  private static final String KEY_REWARD_TIME = "rewardTime";
  static final long REWARD_PERIOD_MS = 24L * 60 * 60 * 1000;

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * True while the period of the last reward runs.
   */
  public static boolean isRewarded(Context context) {
    long rewardTime = getPrefs(context).getLong(KEY_REWARD_TIME, 0L);
    long now = System.currentTimeMillis();
    return rewardTime != 0L && now >= rewardTime && now < rewardTime + REWARD_PERIOD_MS;
  }

  public static void markRewarded(Context context) {
    getPrefs(context).edit().putLong(KEY_REWARD_TIME, System.currentTimeMillis()).apply();
  }
}
