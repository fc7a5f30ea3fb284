/*
 * Wraps the Firebase Analytics client in a lazily created shared instance and turns string maps
 * into Bundles for event logging.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

public class FirebaseAnalytics {

	private static FirebaseAnalytics instance = null;
	private final com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics;

	private FirebaseAnalytics(Context context) {
		firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context);
	}

	public static FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics(context);
		}
		return instance;
	}

	public void logEvent(String event) {
		// Events without parameters are sent with the shared empty Bundle.
		firebaseAnalytics.logEvent(event, Bundle.EMPTY);
	}

	/**
	 * params must not be null; each entry is copied as a string parameter.
	 */
	public void logEvent(String event, Map<String, String> params) {
		Bundle bundle = new Bundle(params.size());
		for (String key : params.keySet()) {
			bundle.putString(key, params.get(key));
		}
		firebaseAnalytics.logEvent(event, bundle);
	}
}
