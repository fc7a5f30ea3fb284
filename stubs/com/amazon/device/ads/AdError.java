// Stands in for the Amazon Mobile Ads SDK's AdError: a code and a message.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdError {
  public enum ErrorCode { NETWORK_ERROR, NETWORK_TIMEOUT, NO_FILL, INTERNAL_ERROR, REQUEST_ERROR }

  private final ErrorCode code;
  private final String message;

  AdError(ErrorCode code, String message) {
    this.code = code;
    this.message = message;
  }

  /** Reports "no fill" to the listener on the main thread: the stand-in serves no ads. */
  static void reportNoFill(final Ad ad, final AdListener listener) {
    if (listener == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        listener.onAdFailedToLoad(ad, new AdError(ErrorCode.NO_FILL, "No fill: the Amazon ads SDK is a stand-in"));
      }
    });
  }

  public ErrorCode getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
