/*
 * Keeps one process-wide list of registered activities; register and unregister are synchronized
 * on the shared instance.
 */
package com.ixneren.common.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities of the shared library that are started now.
 */
public class ActivityTracker {
  private static final ActivityTracker instance = new ActivityTracker();
  private final List<Activity> started = new ArrayList<Activity>();

  public static ActivityTracker getInstance() {
    return instance;
  }

  public synchronized void register(Activity activity) {
    started.add(activity);
  }

  public synchronized void unregister(Activity activity) {
    // Removes one occurrence, so an activity registered twice stays listed until unregistered
    // twice.
    started.remove(activity);
  }
}
