// Stands in for Firebase JobDispatcher's JobService: an android Service whose start (by the alarm that
// GooglePlayDriver set) runs onStartJob; jobFinished ends the job, and asks for a retry if told to
// (else a one-off job's tag is free again).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {
  private final Set<JobParameters> running = new HashSet<>();
  private int lastStartId;

  public abstract boolean onStartJob(JobParameters job);

  public abstract boolean onStopJob(JobParameters job);

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    JobParameters job = new JobParameters(intent);
    synchronized (running) {
      running.add(job);
      lastStartId = startId;
    }
    if (!onStartJob(job)) {
      jobFinished(job, false);
    }
    return START_NOT_STICKY;
  }

  public final void jobFinished(JobParameters job, boolean needsReschedule) {
    boolean idle;
    synchronized (running) {
      if (!running.remove(job)) {
        return;
      }
      idle = running.isEmpty();
    }
    if (needsReschedule) {
      GooglePlayDriver.retry(this, job.intent);
    } else {
      GooglePlayDriver.finished(this, job.intent);
    }
    if (idle) {
      stopSelf(lastStartId);
    }
  }

  @Override
  public void onDestroy() {
    Set<JobParameters> stopped;
    synchronized (running) {
      stopped = new HashSet<>(running);
      running.clear();
    }
    for (JobParameters job : stopped) {
      if (onStopJob(job)) {
        GooglePlayDriver.retry(this, job.intent);
      } else {
        GooglePlayDriver.finished(this, job.intent);
      }
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
