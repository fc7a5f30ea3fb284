// Stands in for Google Mobile Ads' InterstitialAd: a load never fills, so no instance is ever handed out.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {
  public static void load(Context context, String adUnitId, AdRequest request,
      final InterstitialAdLoadCallback callback) {
    // Unlike the Mobile Ads SDK, no ad is requested and the arguments are ignored; each load posts
    // a no-fill failure to the main thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.onAdFailedToLoad(
            new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: the ads SDK is a stand-in"));
      }
    });
  }

  public abstract ResponseInfo getResponseInfo();

  public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

  public abstract void show(Activity activity);
}
