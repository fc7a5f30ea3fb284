// Stands in for Google Mobile Ads' AdRequest (play-services-ads), which Maven Central does not serve.
package com.google.android.gms.ads;

public class AdRequest {
  public static final int ERROR_CODE_NO_FILL = 3;

  public static class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
