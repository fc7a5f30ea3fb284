/*
 * Shows the credits page from an HTML asset along with a banner ad, and ties the banner and an
 * analytics session to the activity lifecycle. Seven taps on a hidden target open an input dialog
 * whose text is run as a command by PhotosuiteCommandExecutor.
 */
package com.ixneren.slideshow;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.Callbacks.Callback;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.InputDialog;
import com.ixneren.photosuite.editor.debugging.PhotosuiteCommandExecutor;
import com.ixneren.slideshow.lib.R;

import java.io.IOException;
import java.io.InputStream;

public class CreditsActivity extends AppCompatActivity {
	/**
	 * Counts taps on the command target since the dialog last opened; it goes back to 0 on the
	 * seventh tap.
	 */
	private int clickCount;
	private BannerManager bannerManager;

	private void showCommandDialog() {
		Callback<String> callback = new Callback<String>() {

			@Override
			public void onResult(String result) {
				try {
					PhotosuiteCommandExecutor.executeCommand(CreditsActivity.this, result);
				} catch (IllegalArgumentException e) {
					Toast.makeText(CreditsActivity.this, "Your wish is my command.", Toast.LENGTH_LONG).show();
				}
			}
		};

		InputDialog.show(this, "What is your quest?", callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView creditsText = (WebView) findViewById(R.id.credits_web_view);
		try {
			InputStream creditsInputStream = getAssets().open("credits.html");
			String credits = FileUtil.readToString(creditsInputStream);
			// The whole asset is read into one string and handed to the WebView; if reading fails,
			// the catch does nothing and no credits are loaded.
			creditsText.loadData(credits, "text/html", null);
		} catch (IOException e) {
		}

		// tapping seven times opens the command dialog
		findViewById(com.ixneren.photosuite.lib.R.id.command_tap_target).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickCount++;
				// Because the count resets after opening, the dialog opens again on every seventh
				// tap.
				if (clickCount == 7) {
					showCommandDialog();
					clickCount = 0;
				}
			}
		});

		// bannerManager is assigned only here and used without a null check in onPause, onResume
		// and onDestroy, so those calls depend on onCreate having run first.
		bannerManager = AdsHelper.getBannerManager(this);
	}

	@Override
	protected void onDestroy() {
		// Each banner lifecycle call is made before the matching super call.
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
		// Sessions start in onStart and end in onStop, so each session spans one visible period of
		// the activity.
		AnalyticsFactory.getAnalytics().startSession(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		AnalyticsFactory.getAnalytics().endSession(this);
		super.onStop();
	}
}
