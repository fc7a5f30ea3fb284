// Stands in for Firebase JobDispatcher's FirebaseJobDispatcher (not on Maven Central): it hands jobs to
// the GooglePlayDriver stand-in, which schedules them through the platform's AlarmManager.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
  private final GooglePlayDriver driver;

  public FirebaseJobDispatcher(GooglePlayDriver driver) {
    this.driver = driver;
  }

  public Job.Builder newJobBuilder() {
    return new Job.Builder();
  }

  public void mustSchedule(Job job) {
    try {
      driver.schedule(job);
    } catch (RuntimeException e) {
      throw new ScheduleFailedException(e);
    }
  }

  public static final class ScheduleFailedException extends RuntimeException {
    ScheduleFailedException(Throwable cause) {
      super(cause);
    }
  }
}
