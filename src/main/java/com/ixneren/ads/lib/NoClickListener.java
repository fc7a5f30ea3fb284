package com.ixneren.ads.lib;

import android.app.Activity;
import android.view.View;

import com.ixneren.common.android.RateNagger;

/**
 * "No" of the rate dialog: the app never asks for a rating again.
 */
public class NoClickListener implements View.OnClickListener {
	private final Activity activity;

	public NoClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		RateNagger.disableRateDialog(activity);
		activity.finish();
	}
}
