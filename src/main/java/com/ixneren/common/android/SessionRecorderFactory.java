/*
 * Hands out one shared SessionRecorder whose four methods do nothing. Callers can start, stop,
 * attach and track without any recording taking place.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.view.View;

public class SessionRecorderFactory {
  private static SessionRecorder NOOP_RECORDER = new SessionRecorder() {
    @Override
    public void start() {
    }
    
    @Override
    public void stop() {
    }
    
    @Override
    public void attachActivity(Activity activity) {
    }
    
    @Override
    public void trackView(View view) {
    }
  };

  public static SessionRecorder getRecorder() {
    return NOOP_RECORDER;
  }
}
