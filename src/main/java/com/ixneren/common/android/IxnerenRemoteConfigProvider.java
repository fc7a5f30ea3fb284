/*
 * Serves typed configuration values for string keys. Each getter first reads the "remotePrefs"
 * SharedPreferences, where values are held as text, and falls back to a default taken from the
 * overrides map. When stored text cannot be parsed, the failure is logged and the default is
 * returned. init must run before any getter, because init is what opens the preferences store.
 * scheduleRefresh queues a job for IxnerenRemoteConfigRefreshJobService, which fills that same
 * store.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.ixneren.common.SerializationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class IxnerenRemoteConfigProvider implements RemoteConfigProvider {

  /**
   * Holds defaults as strings keyed like the preferences. The getters cast each value to String
   * and parse it to the requested type, so a default must parse as that type, e.g. "12" for
   * getInt.
   */
  private Map<String, Object> overrides = new HashMap<>();
  private SharedPreferences prefs;

  @Override
  public boolean getBoolean(String key) {
    checkKey(key);

    String overrideVal = (String) overrides.get(key);
    // An override of "1" counts as true. Any other text goes through Boolean.parseBoolean, so
    // "TRUE" is true while "yes" or "0" is false.
    boolean defaultVal = Boolean.parseBoolean(overrideVal.equals("1") ? "true" : overrideVal);
    String strVal = prefs.getString(key, null);
    if (strVal == null) {
      return defaultVal;
    } else {
      try {
        return Boolean.parseBoolean(strVal);
      } catch (Exception e) {
        HandledExceptionLoggerFactory.getLogger()
            .logException(new IllegalStateException("could not parse boolean: " + key, e));
      }
    }
    return defaultVal;
  }

  @Override
  public long getLong(String key) {
    checkKey(key);
    String strVal = prefs.getString(key, null);

    // The default is parsed before the stored value is checked, so an override that does not parse
    // as a long throws even when a stored value exists.
    long defaultVal = Long.parseLong((String) overrides.get(key));
    if (strVal == null) {
      return defaultVal;
    } else {
      try {
        return Long.parseLong(strVal);
      } catch (Exception e) {
        HandledExceptionLoggerFactory.getLogger()
            .logException(new IllegalStateException("could not parse long: " + key, e));
      }
    }
    return defaultVal;
  }

  @Override
  public Set<String> getStringSet(String key) {
    checkKey(key);

    // Non-string overrides go through String.valueOf. Stored text and default share the one format
    // that SerializationUtil.deserializeSet reads.
    String defaultVal = String.valueOf(overrides.get(key));
    try {
      return SerializationUtil.deserializeSet(prefs.getString(key, defaultVal));
    } catch (Exception e) {
      HandledExceptionLoggerFactory.getLogger()
          .logException(new IllegalStateException("could not parse: " + key, e));
    }
    // Reached only when deserializing the stored text threw. The default is deserialized outside
    // the try, so an exception from it reaches the caller.
    return SerializationUtil.deserializeSet(defaultVal);
  }

  @Override
  public int getInt(String key) {
    checkKey(key);
    String strVal = prefs.getString(key, null);

    int defaultVal = Integer.parseInt((String) overrides.get(key));
    if (strVal == null) {
      return defaultVal;
    } else {
      try {
        return Integer.parseInt(strVal);
      } catch (Exception e) {
        HandledExceptionLoggerFactory.getLogger()
            .logException(new IllegalStateException("could not parse int: " + key, e));
      }
    }
    return defaultVal;
  }

  @Override
  public float getFloat(String key) {
    checkKey(key);
    String strVal = prefs.getString(key, null);

    float defaultVal = Float.parseFloat((String) overrides.get(key));
    if (strVal == null) {
      return defaultVal;
    } else {
      try {
        return Float.parseFloat(strVal);
      } catch (Exception e) {
        HandledExceptionLoggerFactory.getLogger()
            .logException(new IllegalStateException("could not parse float: " + key, e));
      }
    }
    return defaultVal;
  }

  @Override
  public String getString(String key) {
    checkKey(key);
    String defaultVal = String.valueOf(overrides.get(key));
    try {
      return prefs.getString(key, defaultVal);
    } catch (Exception e) {
      HandledExceptionLoggerFactory.getLogger()
          .logException(new IllegalStateException("could not parse string: " + key, e));
    }
    return defaultVal;
  }

  private void checkKey(String key) {
  }

  public void init(Context context, String[]... overridesKeyValuePairs) {
    Log.noOp();
    this.prefs = context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE);
    Map<String, Object> newOverrides = new HashMap<>();
    for (String[] pair : overridesKeyValuePairs) {
      // Each array holds alternating keys and values, so ("a","1","b","2") yields a→1 and b→2. An
      // odd-length array ends with a key that has no value, and reading past it throws. On a
      // duplicate key the later pair wins.
      for (int i = 0; i < pair.length; i += 2) {
        String key = pair[i];
        String val = pair[i + 1];
        newOverrides.put(key, val);
      }
    }

    // The new map replaces the old one whole, so overrides from an earlier init call do not carry
    // over.
    this.overrides = newOverrides;
  }

  public void scheduleRefresh(
      Context applicationContext, boolean debug, boolean useDebugConfigurationsUrl,
      boolean ignoreLastModifiedTime) {
    Log.noOp();
    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(applicationContext));

    // Normal refreshes recur within a window of 8 to 12 hours, passed as 28800 to 43200 seconds.
    JobTrigger trigger = Trigger.executionWindow((int) TimeUnit.HOURS.toSeconds(8), (int) TimeUnit.HOURS.toSeconds(12));
    String tag = "ixneren-remote-config-refresh";
    boolean isRecurring = true;

    // Debug runs once within 3 to 5 seconds under its own tag, so it does not replace the
    // recurring job. setReplaceCurrent(true) below makes a new schedule replace a pending job that
    // has the same tag.
    if (debug) {
      trigger = Trigger.executionWindow(3, 5);
      isRecurring = false;
      tag = "ixneren-debug-remote-config-refresh";
    }
    Job job = dispatcher.newJobBuilder()
        .setService(IxnerenRemoteConfigRefreshJobService.class)
        .setTag(tag)
        .setRecurring(isRecurring)
        .setLifetime(2)
        .setTrigger(trigger)
        .setReplaceCurrent(true)
        .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
        .setConstraints(2)
        .setExtras(
            IxnerenRemoteConfigRefreshJobService.buildExtras(useDebugConfigurationsUrl,
                ignoreLastModifiedTime)
        )
        .build();
    // mustSchedule throws when scheduling fails. The error is only logged, so the caller is not
    // told.
    try {
      dispatcher.mustSchedule(job);
    } catch (Exception e) {
      HandledExceptionLoggerFactory.getLogger().logException(e);
    }
  }
}
