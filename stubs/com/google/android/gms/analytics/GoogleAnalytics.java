// Stands in for Google Analytics v4's GoogleAnalytics (play-services-analytics, a retired service):
// it hands out trackers that write their hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
  private static GoogleAnalytics instance;

  private final Logger logger = new Logger();

  private GoogleAnalytics() {
  }

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics();
    }
    return instance;
  }

  public Logger getLogger() {
    return logger;
  }

  /** A tracker configured by an XML resource, named in the log by the resource's id. */
  public Tracker newTracker(int configResId) {
    return new Tracker("xml/" + Integer.toHexString(configResId));
  }

  public Tracker newTracker(String trackingId) {
    return new Tracker(trackingId);
  }
}
