/*
 * Holds one shared AnalyticsBase for the process. setAnalytics must run before any getAnalytics
 * call, which otherwise fails its check.
 */
package com.ixneren.common.android;

public class AnalyticsFactory {
  
	private static AnalyticsBase analytics;

	public static AnalyticsBase getAnalytics() {
		Log.mustBeTrueWithMessage(analytics != null, "You must call AnalyticsFactory.setAnalytics() first.");
		return analytics;
	}

	public static void setAnalytics(AnalyticsBase analytics) {
		AnalyticsFactory.analytics = analytics;
	}
}
