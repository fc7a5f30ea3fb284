/*
 * Wraps one Google Analytics tracker in a lazily created shared instance and sends event hits
 * through it. getInstance builds the object once from the application context, with advertising-id
 * collection on and exception reporting off. trackEvent passes category, action and label to
 * sendEvent, which builds an EventBuilder hit and catches anything thrown, so analytics failures
 * never reach the caller.
 */
package com.ixneren.photosuite.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.Log;

/**
 * Analytics helper for photo suite.
 */
public class PhotoSuiteAnalytics {
  private static final String TAG = PhotoSuiteAnalytics.class.getSimpleName();

  private static PhotoSuiteAnalytics instance = null;
  private final Context appContext;
  private final Tracker tracker;

  private PhotoSuiteAnalytics(Context context) {
    // Only the application context is kept, so the shared instance does not hold on to the
    // Activity that first asked for it.
    this.appContext = context.getApplicationContext();
    GoogleAnalytics ga = GoogleAnalytics.getInstance(context);

    tracker = ga.newTracker("UA-00000000-0");

    tracker.enableAdvertisingIdCollection(true);

    tracker.enableExceptionReporting(false);
  }

  /**
   * Returns the shared instance, creating it on first use.
   */
  public static PhotoSuiteAnalytics getInstance(Context context) {
    // Only the first call uses its context argument; later calls return the existing instance
    // unchanged.
    if (instance == null) {
      instance = new PhotoSuiteAnalytics(context);
    }

    return instance;
  }

  private static void sendEvent(Context context, Tracker tracker, String category, String action,
      String label, Long value) {

    // Catching Throwable keeps a failure in the analytics library from ending the caller's flow;
    // it is only logged.
    try {
      if (tracker != null) {
        String.format("tracking: %s %s %s %s", category, StringUtil.nullToEmpty(action),
            StringUtil.nullToEmpty(label), value == null ? "" : value);
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        // Null action, label or value are left off the hit rather than sent as empty fields.
        if (action != null) {
          builder.setAction(action);
        }
        if (label != null) {
          builder.setLabel(label);
        }
        if (value != null) {
          builder.setValue(value);
        }
        tracker.send(builder.build());
      } else {
        Log.assertFailed("Tracker is null. One must be set before using GA");
      }
    } catch (Throwable t) {
      Log.logError(TAG, "GA throw exception ", t);
    }
  }

  /**
   * Tracks application specific events.
   */
  public void trackEvent(String category, String action, String label) {
    // No numeric value is attached to these events.
    sendEvent(appContext, tracker, category, action, label, null);
  }
}
