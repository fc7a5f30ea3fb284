// Stands in for Facebook Audience Network's NativeAd, used as a type only (the stand-in has no ads).
package com.facebook.ads;

public abstract class NativeAd extends NativeAdBase {
}
