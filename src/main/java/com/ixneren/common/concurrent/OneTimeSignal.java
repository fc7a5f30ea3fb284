/*
 * Wraps a CountDownLatch of count one as a one-shot gate. The first signal releases every current
 * and future waiter, later signal calls change nothing, and the gate cannot be reset.
 */
package com.ixneren.common.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OneTimeSignal {
  private CountDownLatch latch = new CountDownLatch(1);
  
  public void await() throws InterruptedException {
    latch.await();
  }
  
  public boolean awaitTimeout(long timeoutInMillis) throws InterruptedException {
    return latch.await(timeoutInMillis, TimeUnit.MILLISECONDS);
  }

  /**
   * On interrupt this keeps waiting for the signal and restores the interrupt status before returning.
   */
  public void awaitUninterruptibly() {
    boolean interrupted = false;
    while (true) {
      try {
        await();
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }
  
  /**
   * An interrupt prints its stack trace and yields false, the same result as a timeout, so callers
   * cannot tell the two apart.
   */
  public boolean awaitTimeoutQuietly(long timeoutInMillis) {
    try {
      return awaitTimeout(timeoutInMillis);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    
    return false;
  }
  
  public void signal() {
    latch.countDown();
  }
  
  public boolean isSignalled() {
    return latch.getCount() == 0;
  }
  
}
