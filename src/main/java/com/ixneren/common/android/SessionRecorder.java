/*
 * Declares a recorder that is started, stopped, attached to activities and given views to track.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.view.View;

public interface SessionRecorder {
  void start();
  void stop();
  void attachActivity(Activity activity);
  void trackView(View view);
}
