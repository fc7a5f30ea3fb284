package com.ixneren.ads.lib;

import android.app.Activity;
import android.view.View;

/**
 * "Later" of the rate dialog: closes it, so the app may ask again.
 */
public class LaterClickListener implements View.OnClickListener {
	private final Activity activity;

	public LaterClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
