package com.ixneren.common.concurrent;

/**
 * Provides interface through which cancellation of a process can be asked and queried.
 */
public interface CancelRequestor {
  /**
   * Cancellation is cooperative: asking and checking are separate calls.
   */
  void requestCancel();
  boolean isCancelRequested();
}
