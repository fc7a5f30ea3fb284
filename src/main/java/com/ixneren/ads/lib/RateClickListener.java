package com.ixneren.ads.lib;

import android.app.Activity;
import android.view.View;

import com.ixneren.common.android.AndroidUtil;

/**
 * "Rate" of the rate dialog: opens this app's store page and closes the dialog.
 */
public class RateClickListener implements View.OnClickListener {
	private final Activity activity;

	public RateClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AndroidUtil.openAppInStore(activity, null, AndroidUtil.getPackageName(activity));
		activity.finish();
	}
}
