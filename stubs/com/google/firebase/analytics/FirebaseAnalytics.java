// Stands in for Firebase Analytics' FirebaseAnalytics: events go to the log instead of to Firebase.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
  private static final String TAG = "FirebaseAnalytics";
  private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

  private FirebaseAnalytics() {
  }

  public static FirebaseAnalytics getInstance(Context context) {
    return INSTANCE;
  }

  public void logEvent(String name, Bundle params) {
    Log.d(TAG, name + " " + params);
  }

  public void setUserId(String id) {
  }

  public void setUserProperty(String name, String value) {
  }
}
