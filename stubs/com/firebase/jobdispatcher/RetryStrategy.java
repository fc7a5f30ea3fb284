// Stands in for Firebase JobDispatcher's RetryStrategy: the back-off before a job that asked for a
// retry runs again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
  public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30);

  final int initialBackoffSeconds;

  private RetryStrategy(int initialBackoffSeconds) {
    this.initialBackoffSeconds = initialBackoffSeconds;
  }
}
