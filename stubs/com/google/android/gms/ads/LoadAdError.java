// Stands in for Google Mobile Ads' LoadAdError: the stand-in SDK serves no ads, so every load fails with it.
package com.google.android.gms.ads;

public class LoadAdError {
  private final int code;
  private final String message;

  public LoadAdError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  /** The error every stand-in load ends with: no ad network is reachable in this build. */
  static LoadAdError noFill() {
    return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: the ads SDK is a stand-in");
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "LoadAdError{code=" + code + ", message=" + message + "}";
  }
}
