/*
 * Holds one process-wide RemoteConfigProvider in a static field; getProvider returns null until
 * setProvider has been called.
 */
package com.ixneren.common.android;

public class RemoteConfigProviderFactory {
  private static RemoteConfigProvider provider = null;

  public static RemoteConfigProvider getProvider() {
    return provider;
  }

  public static void setProvider(RemoteConfigProvider provider) {
    RemoteConfigProviderFactory.provider = provider;
  }
}
