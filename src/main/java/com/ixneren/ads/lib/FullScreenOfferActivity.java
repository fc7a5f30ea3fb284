/*
 * Shows one randomly chosen full-screen offer taken from the available ads, using an image decoded
 * from the offer's full-screen path. Tapping the image opens the offer's click URL with a referrer
 * query appended, sends a "Clicked" analytics event and runs the static click callback once. Back
 * and the close button finish the activity without running the callback. The callback is static,
 * so it is set before the activity starts. It is cleared on back, on close, after a click and on
 * both early exits, so a later offer never inherits it.
 */
package com.ixneren.ads.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.GoogleAnalytics;
import com.ixneren.common.android.Log;

public class FullScreenOfferActivity extends Activity {
  private static final String logTag = FullScreenOfferActivity.class.getSimpleName();
  private GoogleAnalytics analytics;
  private Offer offer;
  /**
   * Static, so it outlives this activity instance and is shared by every launch; each exit path
   * nulls it so a stale callback cannot fire for a later offer.
   */
  private static Runnable clickCallback;

  public static void setClickCallback(Runnable clickCallback) {
    FullScreenOfferActivity.clickCallback = clickCallback;
  }
  @Override
  public void onBackPressed() {
    analytics.sendUserEvent("FullScreenOffer", "BackClicked", offer.getId(), null);
    clickCallback = null;
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.full_screen_offer_activity);

    // A null offer means nothing is available to show; the activity closes before any analytics or
    // view setup.
    offer = IxnerenAds.get().getAvailableAds().getRandomFullScreenOffer();
    if (offer == null) {
      Log.logDebug(logTag, "No full screen ad to show");
      clickCallback = null;
      finish();
      return;
    }

    analytics = GoogleAnalytics.getInstance(this);
    analytics.sendScreen("FullScreenOfferActivity");
    analytics.sendUserEvent("FullScreenOffer", "Shown", offer.getId(), null);

    ImageView img = (ImageView) findViewById(R.id.offer_image);
    // The full-screen value is read as a local file path, not downloaded. decodeFile returns null
    // when the file is missing or cannot be decoded, which closes the activity.
    Bitmap bmp = BitmapFactory.decodeFile(offer.getFullScreenUrl());
    if (bmp == null) {
      finish();
      clickCallback = null;
      return;
    } else {
      Log.mustBeTrue(true);
    }
    img.setImageBitmap(bmp);
    img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The referrer marks the click as coming from the full-screen offer and carries this app's
        // package name; it is appended as is to the click URL.
        String referrerQuery = AdsService.buildReferrerQuery(
                CommonAnalyticsConstants.ReferrerSource.FULL_SCREEN_OFFER, AndroidUtil.getPackageName(FullScreenOfferActivity.this), null);

        String url = offer.getClickUrl() + referrerQuery;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
        analytics.sendUserEvent("FullScreenOffer", "Clicked", offer.getId(), null);
        // The callback runs after the view intent has started and is then nulled, so it can run at
        // most once per launch.
        if (clickCallback != null) {
          clickCallback.run();
          clickCallback = null;
        }

        finish();
      }
    });

    Button closeButton = (Button)findViewById(R.id.close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clickCallback = null;

        finish();
      }
    });
  }
}
