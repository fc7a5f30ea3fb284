package com.ixneren.common.android;

import android.content.Intent;

/**
 * Reads and writes a launch marker on an intent so an activity can tell whether a notification
 * opened it.
 */
public class ActivityFromNotificationHelper {
	private boolean fromNotification;
	
	/**
	 * Marks an intent as launching its activity from a notification.
	 * 
	 * @param intent
	 * 		The intent to mark; it is modified.
	 */
	public static void markFromNotification(Intent intent) {
		// This key must match the one read in the constructor, or no launch will count as from a
		// notification.
		intent.putExtra("kcin", true);
	}
	
	/**
	 * Pass the intent which was used to launch the activity
	 * 
	 * @param intent
	 * 		Check if the user got into this activity from clicking the notification.
	 */
	public ActivityFromNotificationHelper(Intent intent) {
		fromNotification = intent.getBooleanExtra("kcin", false);
	}
	
	public boolean isFromNotification() {
		return fromNotification;
	}

	/**
	 * track launch source
	 * 
	 * @param suffix
	 * 		A suffix to distinguish different types of notification content
	 */
	public void trackLaunchSource(String suffix) {
		if (fromNotification) {
			// Logged only for intents marked by markFromNotification; the suffix is appended with
			// no separator.
			AnalyticsFactory.getAnalytics().trackUserEventWithParams("launchedFrom", "contentNotification" + suffix);
		}
	}
}
