/*
 * Holds two static feature switches, for content packs and ads, both on and exposed only through
 * read-only getters.
 */
package com.ixneren.photosuite;

public class PhotosuiteFlags {
  private static boolean contentPacksEnabled = true;
  private static boolean adsEnabled = true;
  
  public static boolean isContentPacksEnabled() {
    return contentPacksEnabled;
  }
  
  public static boolean isAdsEnabled() {
    return adsEnabled;
  }
}
