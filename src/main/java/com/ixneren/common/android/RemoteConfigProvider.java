/*
 * Typed lookup of configuration values by key; one instance is registered process-wide through
 * RemoteConfigProviderFactory.
 */
package com.ixneren.common.android;

import java.util.Set;

public interface RemoteConfigProvider {
  boolean getBoolean(String configKey);

  long getLong(String configKey);

  Set<String> getStringSet(String key);

  int getInt(String configKey);

  float getFloat(String configKey);

  String getString(String configKey);
}
