// Stands in for Google Mobile Ads' AdSize.
package com.google.android.gms.ads;

public final class AdSize {
  public static final AdSize SMART_BANNER = new AdSize();
}
