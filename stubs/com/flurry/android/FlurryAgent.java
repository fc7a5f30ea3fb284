// Stands in for the Flurry Analytics SDK's FlurryAgent: events go to the log instead of to Flurry.
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public final class FlurryAgent {
  private static final String TAG = "FlurryAgent";

  private FlurryAgent() {
  }

  /**
   * User id, page views and sessions are dropped in this stub, whereas Flurry records them.
   */
  public static void setUserId(String userId) {
  }

  public static void logEvent(String eventName) {
    Log.d(TAG, eventName);
  }

  public static void logEvent(String eventName, Map<String, String> parameters) {
    Log.d(TAG, eventName + " " + parameters);
  }

  public static void onPageView() {
  }

  public static void onStartSession(Context context) {
  }

  public static void onEndSession(Context context) {
  }

  public static class Builder {
    public Builder withCaptureUncaughtExceptions(boolean capture) {
      return this;
    }

    public Builder withLogEnabled(boolean enabled) {
      return this;
    }

    public void build(Context context, String apiKey) {
    }
  }
}
