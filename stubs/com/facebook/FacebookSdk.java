// Stands in for the Facebook SDK's FacebookSdk. The stand-in SDK is never initialized: Facebook's
// services can't be had in this build.
package com.facebook;

public final class FacebookSdk {
  private FacebookSdk() {
  }

  public static void setIsDebugEnabled(boolean enabled) {
  }

  public static boolean isInitialized() {
    return false;
  }
}
