package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's repeating "come back" alarm: broadcast of an action under the app's prefix, and at most
 * one notification a day from it.
 */
public class AlarmScheduler {
  private static final long MIN_MILLIS_BETWEEN_NOTIFICATIONS = 24 * 60 * 60 * 1000L;

  /**
   * First broadcast of the action delayMs from now, then every intervalMs; scheduling again
   * replaces the alarm.
   */
  public static void schedule(Context context, String action, long delayMs, long intervalMs) {
    AndroidUtil.scheduleAlarm(context, action, System.currentTimeMillis() + delayMs, intervalMs);
  }

  public static String getActionPrefix(Context context) {
    return AndroidUtil.getPackageName(context);
  }

  /**
   * True when no notification was due in the last day; a true answer counts as the day's one.
   */
  public static synchronized boolean isNotificationDue(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("alarm_scheduler", Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    if (now - prefs.getLong("last_due", 0) < MIN_MILLIS_BETWEEN_NOTIFICATIONS) {
      return false;
    }
    prefs.edit().putLong("last_due", now).apply();
    return true;
  }
}
