// Stands in for Firebase JobDispatcher's Job: what to run (a JobService), when, and how often.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
  final Class<? extends JobService> service;
  final String tag;
  final boolean recurring;
  final JobTrigger.ExecutionWindowTrigger trigger;
  final RetryStrategy retryStrategy;
  final Bundle extras;
  final boolean replaceCurrent;

  private Job(Builder b) {
    service = b.service;
    tag = b.tag;
    recurring = b.recurring;
    trigger = b.trigger;
    retryStrategy = b.retryStrategy;
    extras = b.extras;
    replaceCurrent = b.replaceCurrent;
  }

  public static final class Builder {
    private Class<? extends JobService> service;
    private String tag;
    private boolean recurring;
    private JobTrigger.ExecutionWindowTrigger trigger = Trigger.NOW;
    private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
    private Bundle extras;
    private boolean replaceCurrent;

    Builder() {
    }

    public Builder setService(Class<? extends JobService> service) {
      this.service = service;
      return this;
    }

    public Builder setTag(String tag) {
      this.tag = tag;
      return this;
    }

    public Builder setRecurring(boolean recurring) {
      this.recurring = recurring;
      return this;
    }

    /** Lifetime.UNTIL_NEXT_BOOT or FOREVER; the stand-in's alarms end at reboot either way. */
    public Builder setLifetime(int lifetime) {
      return this;
    }

    public Builder setTrigger(JobTrigger trigger) {
      this.trigger = (JobTrigger.ExecutionWindowTrigger) trigger;
      return this;
    }

    /** False keeps a job of the same tag that is scheduled or running, and this one is dropped. */
    public Builder setReplaceCurrent(boolean replaceCurrent) {
      this.replaceCurrent = replaceCurrent;
      return this;
    }

    public Builder setRetryStrategy(RetryStrategy retryStrategy) {
      this.retryStrategy = retryStrategy;
      return this;
    }

    /** Network constraints are not watched: the job runs and its own code handles being offline. */
    public Builder setConstraints(int... constraints) {
      return this;
    }

    public Builder setExtras(Bundle extras) {
      this.extras = extras;
      return this;
    }

    public Job build() {
      if (service == null || tag == null) {
        throw new IllegalArgumentException("A job needs a service and a tag");
      }
      return new Job(this);
    }
  }
}
