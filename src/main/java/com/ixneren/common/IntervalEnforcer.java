/*
 * Tracks when an action was last marked and reports whether a fixed interval in milliseconds has
 * passed since then, storing the mark in a SharedPreferences file named after the instance. The
 * constructor starts a background load of the stored time, which signals readSignal when it
 * finishes. getLastMarkTime waits on that signal with a 2000 ms timeout before returning the
 * field. setLastMarkTime goes through the same wait, so the load cannot overwrite a newer mark,
 * then stores the value with apply.
 */
package com.ixneren.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.concurrent.OneTimeSignal;

public class IntervalEnforcer {

  private long lastMarkTime;
  private final long interval;
  private final String name;
  private SharedPreferences prefs;
  private OneTimeSignal readSignal = new OneTimeSignal();

  public IntervalEnforcer(final Context context, long msInterval,
      String name) {
    this.interval = msInterval;
    this.name = name;
    
    readLastMarkTime(context);
  }
  
  private void readLastMarkTime(final Context context) {
    // Each instance has its own fresh signal, so this check only catches a second load on the same
    // instance.
    Log.mustBeTrueWithMessage(!readSignal.isSignalled(), name + ": should only be called if not read already");
    AndroidUtil.runInBackground(new Runnable() {

      @Override
      public void run() {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        
        // A missing key reads as 0, so before any mark the interval counts as elapsed whenever the
        // current time is at least the interval.
        lastMarkTime = prefs.getLong("last", 0);
        readSignal.signal();
      }});

  }

  private void persistLastMarkTime() {
    // prefs is only assigned by the background load, so setLastMarkTime waits for that load
    // before persisting.
    Log.mustBeTrue(prefs != null);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("last", lastMarkTime);
    editor.apply();

  }
  
  public long getLastMarkTime() {
    try {
      readSignal.awaitTimeout(2000);
    } catch (InterruptedException e) {
      HandledExceptionLoggerFactory.getLogger().logException(e);
      // On interruption 0 is returned, which makes isIntervalElapsed report true.
      return 0;
    }
    return lastMarkTime;
  }

  public boolean isIntervalElapsed() {
    long now = System.currentTimeMillis();
    // For example, with an interval of 60000 and a mark made 10 seconds ago, 10000 < 60000, so the
    // result is false.
    return now - getLastMarkTime() >= interval;
  }

  public void mark() {
    setLastMarkTime(System.currentTimeMillis());
  }
  
  public void setLastMarkTime(long time) {
    // Let the background load finish first so it neither leaves prefs null nor overwrites the mark.
    getLastMarkTime();
    lastMarkTime = time;
    persistLastMarkTime();
  }
}
