/*
 * Logs the action of every broadcast this receiver gets as a warning, then asks
 * PeriodicTaskService to schedule its jobs in the ON_SCHEDULE run mode.
 */
package com.ixneren.photosuite;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.ixneren.common.android.Log;
import com.ixneren.photosuite.jobs.PeriodicTaskService;

/**
 * Starts the scheduled jobs on any received broadcast.
 */
public class GlobalBroadcastReceiver extends WakefulBroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

    Log.logWarning("GlobalBroadcastReceiver",
        "Received intent action: " + intent.getAction());
    PeriodicTaskService.schedule(context, PeriodicTaskService.Run.ON_SCHEDULE);
  }
}
