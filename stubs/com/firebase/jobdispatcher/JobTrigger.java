// Stands in for Firebase JobDispatcher's JobTrigger: a window, in seconds from scheduling, to run in.
package com.firebase.jobdispatcher;

public abstract class JobTrigger {
  private JobTrigger() {
  }

  public static final class ExecutionWindowTrigger extends JobTrigger {
    final int windowStart;
    final int windowEnd;

    ExecutionWindowTrigger(int windowStart, int windowEnd) {
      this.windowStart = windowStart;
      this.windowEnd = windowEnd;
    }
  }
}
