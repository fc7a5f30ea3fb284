// Stands in for Firebase JobDispatcher's GooglePlayDriver: instead of Google Play services it sets an
// AlarmManager alarm per job tag that starts the job's JobService (an android Service). An alarm with
// the same tag is replaced, unless the job asks to keep the current one: then a job of that tag that is
// scheduled or running (its alarm's PendingIntent, cancelled when a one-off job ends) stays. Alarms,
// like the platform's, do not outlive a reboot.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public final class GooglePlayDriver {
  static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
  static final String EXTRA_TAG = "tag";
  static final String EXTRA_EXTRAS = "extras";
  static final String EXTRA_BACKOFF_SECONDS = "backoff";
  static final String EXTRA_RECURRING = "recurring";

  private final Context context;

  public GooglePlayDriver(Context context) {
    this.context = context.getApplicationContext();
  }

  void schedule(Job job) {
    Intent intent = new Intent(ACTION_EXECUTE).setClass(context, job.service)
        .putExtra(EXTRA_TAG, job.tag)
        .putExtra(EXTRA_EXTRAS, job.extras)
        .putExtra(EXTRA_BACKOFF_SECONDS, job.retryStrategy.initialBackoffSeconds)
        .putExtra(EXTRA_RECURRING, job.recurring);
    if (!job.replaceCurrent && PendingIntent.getService(context, job.tag.hashCode(), intent,
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
      return;
    }
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent operation = pendingIntent(context, intent, job.tag.hashCode());
    long start = SystemClock.elapsedRealtime() + job.trigger.windowStart * 1000L;
    long window = (job.trigger.windowEnd - job.trigger.windowStart) * 1000L;
    if (job.recurring) {
      long period = Math.max(job.trigger.windowEnd, 1) * 1000L;
      alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, start + window, period, operation);
    } else {
      alarms.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, start, window, operation);
    }
  }

  /** Runs a job that asked to be rescheduled once more, after its retry strategy's back-off. */
  static void retry(Context context, Intent jobIntent) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    String tag = jobIntent.getStringExtra(EXTRA_TAG);
    long backoff = jobIntent.getIntExtra(EXTRA_BACKOFF_SECONDS, 30) * 1000L;
    // Its own request code, so a retry leaves a recurring job's alarm in place.
    alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + backoff,
        pendingIntent(context, jobIntent, ~tag.hashCode()));
  }

  /** A one-off job that ended without a retry frees its tag for the next job. */
  static void finished(Context context, Intent jobIntent) {
    if (!jobIntent.getBooleanExtra(EXTRA_RECURRING, false)) {
      pendingIntent(context, jobIntent, jobIntent.getStringExtra(EXTRA_TAG).hashCode()).cancel();
    }
  }

  private static PendingIntent pendingIntent(Context context, Intent intent, int requestCode) {
    return PendingIntent.getService(context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
