/*
 * A FrameLayout that hosts a Google Mobile Ads AdView. When built from code with an ad unit id,
 * the caller must call loadAd. When inflated from XML, the id comes from an attribute and loading
 * starts at once, and in the layout editor a placeholder is shown instead. The AdView is attached
 * as a child only after an ad has loaded, and only if destroy has not been called.
 */
package com.ixneren.ads.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.ixneren.common.AdsSettings;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NetworkUtil;

public class BannerView extends FrameLayout implements Proguard.KeepMethods {
	private static final String TAG = BannerView.class.getSimpleName();
	private AdView adView;
	private String adUnitId;
	/**
	 * Set by destroy so that an ad which finishes loading afterwards is not attached.
	 */
	private boolean destroyed = false;

	private void addBannerPlaceholderView() {
		// show a red warning on the screen while in edit mode
		TextView tv = new TextView(getContext());
		tv.setBackgroundColor(0xffff0000);
		tv.setTextColor(0xffffffff);
		tv.setText("Banner goes here");
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(tv);
	}

	private void init(Context context, String adUnitId) {
		this.adUnitId = adUnitId;

		adView = new AdView(context);
		// The size and unit id are set here, before any loadAd request.
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(adUnitId);
	}

	private void loadFromXmlAttributes(Context context, AttributeSet attrs) {

		if (isInEditMode()) {
			addBannerPlaceholderView();
			return;
		}

		// look for values in the root XML
		if (attrs != null) {
			String adUnitId = attrs.getAttributeValue(
					"http://schemas.android.com/apk/lib/com.cyleno",
					"adUnitId");
			init(context, adUnitId);
			// The view's context is cast to Activity, so inflating this view with any other
			// context throws ClassCastException.
			loadAd((Activity) getContext());
		} else {
			Log.assertFailed("MUST SUPPLY adUnitId XML attirbute");
		}
	}

	public void destroy() {
		destroyed = true;
		adView.destroy();
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	private void notifyFailure(String reason) {
	}

	/**
	 * Returns without a request when banners are disabled or there is no network; each call
	 * installs a new listener and sends a new request.
	 */
	public void loadAd(Activity act) {
		if (!AdsSettings.isAdEnabled(AdsSettings.AdType.BANNER)) {
			return;
		}

		if (!NetworkUtil.isNetworkAvailable(act)) {
			return;
		}

		try {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
				}

				@Override
				public void onAdFailedToLoad(LoadAdError errorCode) {
					super.onAdFailedToLoad(errorCode);
					Log.logTrace(TAG, "Failed to load banner: " + errorCode.getMessage());
				}

				@Override
				public void onAdImpression() {
					super.onAdImpression();
				}

				@Override
				public void onAdLoaded() {
					ResponseInfo responseInfo = adView.getResponseInfo();
					Log.noOpWithMessage(responseInfo == null ? "" : responseInfo.getMediationAdapterClassName());

					try {
						if (destroyed) {
							// destroyed instance, let's not display
							return;
						}

						// A reload reuses the same AdView, so adding it again would throw because
						// it already has a parent.
						if (adView.getParent() == null) {
							// might already have been set.
							adView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
							addView(adView);
						}
					} catch (Throwable t) {
						Log.logError(TAG, "error: ", t);
						HandledExceptionLoggerFactory.getLogger().logException(t);
					}
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}

				@Override
				public void onAdClicked() {
				}
			});

			adView.loadAd(adRequest);

		} catch (Throwable t) {
			// Any failure while building or sending the request is logged and reported rather than
			// thrown to the caller.
			Log.logError(TAG, "Error loading banner: ", t);
			HandledExceptionLoggerFactory.getLogger().logException(t);
			notifyFailure(t.getMessage());
		}
	}

	public void pause() {
		adView.pause();
	}

	public void resume() {
		adView.resume();
	}

  /**
   * Does not load an ad; the caller must call loadAd.
   */
  public BannerView(Context context, String adUnitId) {
    super(context);
    init(context, adUnitId);
  }

  /**
   * Used by XML inflation; reads the ad unit id and loads immediately.
   */
  public BannerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadFromXmlAttributes(context, attrs);
  }

  public BannerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadFromXmlAttributes(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public BannerView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    loadFromXmlAttributes(context, attrs);
  }
}
