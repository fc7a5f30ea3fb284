// Stands in for Google Analytics v4's Tracker: each hit goes to the log instead of the GA servers.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
  private final String trackingId;
  private String screenName;

  Tracker(String trackingId) {
    this.trackingId = trackingId;
  }

  public void enableAdvertisingIdCollection(boolean enabled) {
  }

  public void enableExceptionReporting(boolean enabled) {
  }

  public void setSampleRate(double sampleRate) {
  }

  public void setScreenName(String screenName) {
    this.screenName = screenName;
  }

  public void setReferrer(String referrer) {
  }

  public void send(Map<String, String> hit) {
    Log.d("GoogleAnalytics", trackingId + " " + (screenName == null ? "" : screenName + " ") + hit);
  }
}
