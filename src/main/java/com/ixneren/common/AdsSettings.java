/*
 * Holds a process-wide on/off flag per ad type in a static EnumMap, with all types enabled when
 * the class loads. disableAllAds switches every type off and sets allDisabled. setAdEnabled
 * changes a single type without touching allDisabled, and enableAllAds does not reset allDisabled
 * either.
 */
package com.ixneren.common;

import java.util.EnumMap;

public class AdsSettings {

  public enum AdType {
    INTERSTITIAL,
    BANNER,
    NATIVE
  }
  private static EnumMap<AdType, Boolean> adStates = new EnumMap<AdType, Boolean>(AdType.class);
  static {
    enableAllAds();
  }

  public static boolean isAdEnabled(AdType type) {
    return adStates.get(type);
  }
  
  private static boolean allDisabled;
  public static boolean getAllDisabled() {
    return allDisabled;
  }

  private static void setAllAds(boolean enabled) {
    for (AdType type : AdType.values()) {
      adStates.put(type, enabled);
    }
    allDisabled = !enabled;
  }
  
  public static void disableAllAds() {
    setAllAds(false);
  }
  
  private static void enableAllAds() {
    for (AdType type : AdType.values()) {
      adStates.put(type, true);
    }
  }

  public static void setAdEnabled(AdType type, boolean isEnabled) {
    adStates.put(type, isEnabled);
  }

}
