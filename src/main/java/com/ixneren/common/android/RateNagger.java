/*
 * Writes the rate prompt state to the default shared preferences, each call on a new background
 * thread, so callers on the UI thread do not wait for commit. recordPrompt stores the current time
 * and resets the launch counter to 0; disableRateDialog sets dont_show_rate.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores the state of the rate-app prompt in the default shared preferences.
 */
public class RateNagger {



  /**
   * Returns before the write finishes; if two calls run close together, their commits may land in
   * either order.
   */
  static void recordPrompt(final Context context) {
    new Thread() {
      @Override
      public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("rate_time_last_prompt", System.currentTimeMillis());
        editor.putLong("rate_launch_count_since_last_prompt", 0);
        editor.commit();
      }
    }.start();
  }

  /**
   * Sets the preference dont_show_rate to true
   */
  public static void disableRateDialog(final Context context) {
    new Thread() {
      @Override
      public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("dont_show_rate", true);
        editor.commit();
      }
    }.start();
  }



}
