/*
 * Shows a web page whose address is read from remote config under the key smTermsUrl, with a
 * progress view shown while a page loads and hidden when it finishes or fails. A banner is created
 * through AdsHelper at the end of onCreate and is then paused, resumed and destroyed in step with
 * the activity's lifecycle. onStart and onStop open and close an analytics session around the time
 * the screen is visible.
 */
package com.ixneren.slideshow;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.slideshow.lib.R;

/**
 * Terms of Use activity
 *
 */
public class TermsActivity extends AppCompatActivity {
	private BannerManager bannerManager;
	private View progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_terms);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		progressView = findViewById(R.id.progress);

		final WebView webview = findViewById(R.id.webview);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressView.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String
					description, String failingUrl) {
				// Hiding the progress view here too keeps it from spinning forever on a failed
				// load.
				progressView.setVisibility(View.GONE);
			}
		});

		webview.loadUrl(RemoteConfigProviderFactory.getProvider().getString("smTermsUrl"));


		// Lifecycle callbacks below use bannerManager without a null check, so it must be assigned
		// here in onCreate.
		bannerManager = AdsHelper.getBannerManager(this);
	}

	@Override
	protected void onDestroy() {
		bannerManager.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		bannerManager.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		bannerManager.resume();
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		AnalyticsFactory.getAnalytics().startSession(this);

		super.onStart();
	}

	@Override
	protected void onStop() {
		AnalyticsFactory.getAnalytics().endSession(this);

		super.onStop();
	}

}
