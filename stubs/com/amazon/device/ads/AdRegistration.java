// Stands in for the Amazon Mobile Ads SDK's AdRegistration (the SDK is not on Maven Central).
package com.amazon.device.ads;

public final class AdRegistration {
  private AdRegistration() {
  }

  public static void setAppKey(String appKey) {
  }

  public static void enableLogging(boolean enable) {
  }
}
