package com.ixneren.ads.lib;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.plus.PlusOneButton;

/**
 * "+1" of the rate dialog: starts the +1 confirmation the button hands over.
 */
public class PlusOneClickListener implements PlusOneButton.OnPlusOneClickListener {
	private final Activity activity;

	public PlusOneClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onPlusOneClick(Intent intent) {
		activity.startActivityForResult(intent, 0);
	}
}
