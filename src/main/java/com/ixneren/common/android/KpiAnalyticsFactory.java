/*
 * Supplies one process-wide KpiAnalyticsProvider through a static accessor. The provider is built
 * once in the static initializer as an anonymous implementation. Each of its methods formats the
 * event into a message and passes it to Log.logDebug, which as shown does nothing, so the events
 * reach no backend.
 */
package com.ixneren.common.android;

import android.content.Context;

public class KpiAnalyticsFactory {
	private static KpiAnalyticsProvider provider;
	private static final String logTag = "KpiAnalyticsFactory";

	/**
	 * Returns the instance created in the static block, which runs before the first call, so every
	 * call gets that same object.
	 */
	public static KpiAnalyticsProvider getProvider() {
		return provider;
	}

	static {
		provider = new KpiAnalyticsProvider() {
			
			@Override
			public void logShare(String contentId, String shareMode) {
				Log.logDebug(logTag, String.format("No KPI analytics set, would log: SHARE: %s -> %s", contentId, shareMode));
			}
			
			@Override
			public void logRating(Context context, int rating, String comment) {
				Log.logDebug(logTag, String.format("No KPI analytics set, would log: RATING: %d (%s)", rating, comment));
			}
			
			@Override
			public void logQuery(Context context, String query) {
				Log.logDebug(logTag, String.format("No KPI analytics set, would log: QUERY: %s", query));
			}
			
			@Override
			public void logPurchase(Context context, String itemId, String itemType, double price, String currency) {
				// %f prints the price with six decimals, e.g. 1.5 becomes 1.500000.
				Log.logDebug(logTag, String.format("No KPI analytics set, would log: PURCHASE: %s for %f %s type %s", itemId, price, currency, itemType));
			}
			
			@Override
			public void logLogin(Context context, String userId) {
				Log.logDebug(logTag, String.format("No KPI analytics set, would log: LOGIN: %s", userId));
			}
			
			@Override
			public void logContentView(Context context, String contentId, String contentType,
					String contentName) {
				Log.logDebug(logTag, String.format("No KPI analytics set, would log: CONTENT_VIEW: %s %s %s", contentId, contentType, contentName));
			}
		};
	}
	
	
	
}
