// Stands in for Firebase Crashlytics' FirebaseCrashlytics: reports go to the log instead of to Firebase.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
  private static final String TAG = "Crashlytics";
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  private FirebaseCrashlytics() {
  }

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void log(String message) {
    Log.i(TAG, message);
  }

  public void setCustomKey(String key, String value) {
    Log.i(TAG, key + "=" + value);
  }

  public void recordException(Throwable t) {
    Log.w(TAG, "non-fatal", t);
  }

  public void setUserId(String id) {
  }
}
