/*
 * Shows a store promo for the offer whose id equals the "etpn" extra, using that id as the package
 * name for both the store link and the installed check. onCreate finishes at once if the extra is
 * missing. Otherwise it scans the IxnerenAds offers, and if the match has a landing page image it
 * fills in the title, description, image and landing image, whose clicks open the store. With no
 * usable match it opens the store directly and finishes. onResume closes the screen with RESULT_OK
 * once the package is installed.
 */
package com.ixneren.photosuite.drawer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.ads.lib.Offer;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.image.ImageViewDownloader;
import com.ixneren.photosuite.lib.R;

import java.util.List;

/**
 * Promo for one offer, identified by the "etpn" extra and looked up in the IxnerenAds offer list.
 */
public class GenericPromoActivity extends Activity {
	
	private Offer offer;
	private View ctaView;
	private ImageView landingImage;
	private ImageViewDownloader imageDownloader;
	/**
	 * Stays null without an "etpn" extra, which makes onCreate finish before any offer lookup.
	 */
	private String offerId = null;
	private CommonAnalyticsConstants.ReferrerSource referrerSource;
	
	private void openStore() {
		AndroidUtil.openAppInStore(this, referrerSource, offerId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photosuite_d);
		offer = null;

		findViewById(R.id.j).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		referrerSource = CommonAnalyticsConstants.ReferrerSource.PHOTOSUITE_DRAWER;
		if (getIntent() != null) {
			if (getIntent().hasExtra("source")) {
				String source = getIntent().getStringExtra("source");
				referrerSource = CommonAnalyticsConstants.ReferrerSource.fromFullName(source);
			}
			if (getIntent().hasExtra("etpn")) {
				offerId = getIntent().getStringExtra("etpn");
			}
		}
		
		if (offerId == null) {
			finish();
			return;
		}
		
		// Created only once offerId is known; it loads both the landing image and the offer image.
		imageDownloader = new ImageViewDownloader(this, "generic_promo", 2);
		landingImage = (ImageView)findViewById(R.id.f);
		
		

		List<Offer> allOffers = IxnerenAds.get().getOffers();

		if (allOffers != null) {
			for (Offer aOffer : allOffers) {
				String otid = aOffer.getId();
				// An id starting with "." is completed with "com.ixneren", so ".x" is compared as
				// "com.ixneren.x".
				if (otid.startsWith(".")) {
					otid = "com.ixneren" + otid;
				}

				// The first matching id ends the scan, even when that offer has no landing image
				// and so leaves offer null.
				if (otid.equals(offerId)) {
					// Only an offer with a landing page image is shown
					final String landingPageUrl = aOffer.getLandingPageImageUrl();
					if (landingPageUrl != null) {
						imageDownloader.loadFile(landingPageUrl, landingImage);
						landingImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								openStore();
							}
						});
						offer = aOffer;
					}
					break;
				}
			}
		}

		// No offer list, no match, or a match without a landing image all end here, and the store
		// opens straight away for offerId.
		if (offer == null) {
			openStore();
			finish();
		} else {
			((TextView)findViewById(R.id.h)).setText(offer.getTitle());
			((TextView)findViewById(R.id.i)).setText(offer.getDescription());
			final ImageView image = (ImageView)findViewById(R.id.e);
			imageDownloader.loadFile(offer.getImageUrl(), image);
			ctaView = findViewById(R.id.n); 
			ctaView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openStore();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checks offerId as a package name, and closes with RESULT_OK once that package is
		// installed.
		if (AndroidUtil.isPackageInstalled(this, offerId)) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsFactory.getAnalytics().startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsFactory.getAnalytics().endSession(this);
	}
}
