/*
 * Shows one randomly chosen incentivized offer and sends the user to its link if they accept.
 * onCreate picks the offer, fills the layout from the offer and the launching intent, and wires
 * three buttons. The app-image button and the download button both call startDownload, while "not
 * now" and back only log an event and close the screen. Every handler records an
 * "IncentivizedOffer" analytics event with the offer id, so offer and eventTracker must be set in
 * onCreate before any handler runs.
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
import android.widget.TextView;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.GoogleAnalytics;
import com.ixneren.common.android.Log;

public class IncentivizedDownloadActivity extends Activity {

    private Offer offer;
    private GoogleAnalytics eventTracker;

    private void startDownload() {
        // The referrer marks the click as coming from the offer wall and carries this app's
        // package name. It is concatenated directly onto the offer's click URL, with no separator
        // added.
        String referrer = AdsService.buildReferrerQuery(CommonAnalyticsConstants.ReferrerSource.OFFER_WALL, AndroidUtil.getPackageName(this), null);
        String url = offer.getClickUrl() + referrer;
        final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Installation tracking for the offer id is recorded before the view intent is launched.
        // finish() then closes this screen, so coming back from the link does not show the offer
        // again.
        IxnerenAds.get().trackInstallation(this, offer.getId());
        startActivity(myIntent);
        eventTracker.sendUserEvent("IncentivizedOffer", "DownloadClicked", offer.getId(), null);
        finish();
    }

    @Override
    public void onBackPressed() {
        eventTracker.sendUserEvent("IncentivizedOffer", "BackClicked", offer.getId(), null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adslib_incentivized_download_activity);
        // A new random offer is drawn on every creation, and savedInstanceState is not consulted.
        offer = IxnerenAds.get().getAvailableAds().getRandomIncentivizedOffer();
        eventTracker = GoogleAnalytics.getInstance(this);
        eventTracker.sendScreen("IncentivizedDownloadActivity");

        eventTracker.sendUserEvent("IncentivizedOffer", "Shown", offer.getId(), null);

        Bundle data = getIntent().getExtras();
        String productStr = getResources().getString(R.string.download_free_app_to_get_goods);
        // The "epi" extra holds a string resource id whose text fills the placeholder in the
        // download prompt, so the launching intent must carry it.
        String productText = String.format(productStr, getResources().getString(data.getInt("epi")));

        TextView promotedProductsText = (TextView)findViewById(R.id.product_text);
        promotedProductsText.setText(productText);

        TextView titleText = (TextView)findViewById(R.id.appTitle);
        TextView descText = (TextView)findViewById(R.id.appDesc);
        TextView freeText = (TextView)findViewById(R.id.free);
        ImageView appImage = (ImageView)findViewById(R.id.appImage);

        Button appButton = (Button)findViewById(R.id.appButton);
        appButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startDownload();
            }
        });

        // decodeFile reads a local file path, so the offer's image must already be stored on the
        // device. A null bitmap is flagged by the assertion but is still passed to the image view.
        Bitmap bitmap = BitmapFactory.decodeFile(offer.getImageUrl());
        Log.mustBeTrue(bitmap != null);
        appImage.setImageBitmap(bitmap);
        titleText.setText(offer.getTitle());
        descText.setText(offer.getDescription());
        // INVISIBLE rather than GONE keeps the label's space in the layout when the offer is not
        // free.
        freeText.setVisibility(offer.isFree() ? View.VISIBLE : View.INVISIBLE);

        Button downloadButton = (Button)findViewById(R.id.download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startDownload();
            }
        });

        Button notNowButton = (Button)findViewById(R.id.notNow);
        notNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventTracker.sendUserEvent("IncentivizedOffer", "NotNowClicked", offer.getId(), null);
                finish();
            }
        });


    }
}
