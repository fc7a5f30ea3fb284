// Stands in for the Facebook SDK's AppEventsLogger: events go to the log instead of to Facebook.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
  private static final String TAG = "AppEventsLogger";

  private AppEventsLogger() {
  }

  /**
   * Every logger built here ignores its context and only writes each event to the log, whereas the
   * SDK's logger uses the context to send events for the app.
   */
  public static AppEventsLogger newLogger(Context context) {
    return new AppEventsLogger();
  }

  public void logEvent(String eventName) {
    Log.d(TAG, eventName);
  }

  public void logEvent(String eventName, double valueToSum) {
    Log.d(TAG, eventName + " " + valueToSum);
  }

  public void logEvent(String eventName, Bundle parameters) {
    Log.d(TAG, eventName + " " + parameters);
  }

  public void logEvent(String eventName, double valueToSum, Bundle parameters) {
    Log.d(TAG, eventName + " " + valueToSum + " " + parameters);
  }
}
