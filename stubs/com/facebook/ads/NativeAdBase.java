// Stands in for Facebook Audience Network's NativeAdBase.
package com.facebook.ads;

public abstract class NativeAdBase {
  public enum MediaCacheFlag { NONE, ALL }
}
