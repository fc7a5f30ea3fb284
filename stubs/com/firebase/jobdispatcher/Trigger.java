// Stands in for Firebase JobDispatcher's Trigger factory.
package com.firebase.jobdispatcher;

public final class Trigger {
  public static final JobTrigger.ExecutionWindowTrigger NOW = new JobTrigger.ExecutionWindowTrigger(0, 0);

  private Trigger() {
  }

  /**
   * No range check in this stub, unlike JobDispatcher, which rejects a negative start or an end
   * before the start.
   */
  public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
    return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
  }
}
