/*
 * Sends app events to the Facebook SDK through a lazily created shared instance. Each logging call
 * picks one of the four logger overloads depending on whether parameters and a value are present.
 * Any exception from the SDK is caught and logged, so analytics failures never reach the caller.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.Currency;
import java.util.Map;

public class FacebookAnalytics {
	
	private static final String tag = FacebookAnalytics.class.getSimpleName();
	private static FacebookAnalytics instance = null;
	AppEventsLogger logger;
	
	@SuppressWarnings("unused")
	private static final Currency USD = Currency.getInstance("USD");
	
	private FacebookAnalytics(Context context) {
		logger = AppEventsLogger.newLogger(context);
        FacebookSdk.setIsDebugEnabled(false);
	}
	
	/**
	 * Builds the instance on first use with that call's context; later calls get the same instance
	 * no matter which context they pass.
	 */
	static FacebookAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FacebookAnalytics(context);
		}
		return instance;
	}
	
	public void logEvent(String eventName) {
		logEventWithValue(eventName, null, null);
	}

	public void logEvent(String eventName, Map<String, String> params) {
		logEventWithValue(eventName, params, null);
	}

	/**
	 * A null params map logs the event with no parameters and a null value logs it with no value.
	 * Parameter entries are copied into a Bundle as strings.
	 */
	public void logEventWithValue(String eventName, Map<String, String> params, Long value) {
		try {
			if (logger == null) {
				Log.assertFailed("Logger is null. One must be set before using FBA");
				return;
			}

			if (params == null) {
				if (value == null) {
					logger.logEvent(eventName);
				} else {
					logger.logEvent(eventName, value);
				}
			} else {
				Bundle parameters = new Bundle();
				for (String key : params.keySet()) {
					parameters.putString(key, params.get(key));
				}
				if (value == null) {
					logger.logEvent(eventName, parameters);
				} else {
					logger.logEvent(eventName, value, parameters);
				}
			}
		} catch (Throwable t) {
			Log.logError(tag, "FBA threw exception ", t);
		}
	}
	
	/**
	 * Lifecycle hooks that do nothing.
	 */
	public void onStart(Context context) {
	}

	public void onStop(Context context) {
	}
}
