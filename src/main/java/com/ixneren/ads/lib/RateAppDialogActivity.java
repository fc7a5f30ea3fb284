/*
 * Shows a titleless dialog-style activity asking the user to rate the app, with No, Later and Rate
 * buttons whose listeners each get this activity, plus a Google +1 button. A boolean intent extra
 * turns it into a +1-only prompt by hiding Rate and No, swapping the texts and relabelling Later
 * as OK. Analytics sessions run from onStart to onStop, and the +1 button is initialized with this
 * package's store page on every resume.
 */
package com.ixneren.ads.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;

public class RateAppDialogActivity extends Activity {

	private PlusOneButton plusOneButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adslib_activity_rate_app_dialog);
		
		plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
		plusOneButton.setOnPlusOneClickListener(new PlusOneClickListener(this));
	
		((ImageView)findViewById(R.id.app_icon)).setImageResource(getApplicationInfo().icon);
		
		Button noButton = (Button) findViewById(R.id.noButton);
		noButton.setOnClickListener(new NoClickListener(this));
		Button laterButton= (Button) findViewById(R.id.laterButton);
		laterButton.setOnClickListener(new LaterClickListener(this));
		Button rateButton= (Button) findViewById(R.id.rateButton);
		rateButton.setOnClickListener(new RateClickListener(this));
		
		Intent intent = getIntent();
		// "a": only ask for a +1, not for a rating
		if(intent.getBooleanExtra("a", false)) {
			rateButton.setVisibility(View.GONE);
			noButton.setVisibility(View.GONE);
			((TextView)findViewById(R.id.message_text)).setText(R.string.adslib_please_plus_one);
			((TextView)findViewById(R.id.rate_dialog_title)).setText(R.string.adslib_plus_one_us);
			laterButton.setText(android.R.string.ok);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsFactory.getAnalytics().startSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsFactory.getAnalytics().endSession(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Runs in onResume rather than onCreate, so the +1 state is refreshed whenever the
	    // activity comes back to the foreground.
	    plusOneButton.initialize("https://play.google.com/store/apps/details?id=" + AndroidUtil.getPackageName(this), 7);

	}

}
