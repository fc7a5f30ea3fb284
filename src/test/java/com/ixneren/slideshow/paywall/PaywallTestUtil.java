package com.ixneren.slideshow.paywall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Helpers for the paywall tests: waiting for the background work that waits on the main looper.
 */
public final class PaywallTestUtil {
  private PaywallTestUtil() {
  }

  /**
   * Runs the main looper until the condition holds (at most 10 s).
   */
  public static void idleUntil(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs a blocking paywall call on a background thread while the main looper answers it.
   */
  public static <T> T callInBackground(final Callable<T> call) throws Exception {
    final Object[] result = new Object[1];
    final Exception[] error = new Exception[1];
    final boolean[] done = {false};
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          result[0] = call.call();
        } catch (Exception e) {
          error[0] = e;
        }
        synchronized (done) {
          done[0] = true;
        }
      }
    }).start();
    idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        synchronized (done) {
          return done[0];
        }
      }
    });
    if (error[0] != null) {
      throw error[0];
    }
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
  }
}
