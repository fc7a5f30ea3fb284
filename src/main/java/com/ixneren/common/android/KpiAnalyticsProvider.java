/*
 * Contract for recording analytics events: purchases, logins, search queries, content views,
 * shares and ratings; every method except logShare also receives an Android Context.
 */
package com.ixneren.common.android;

import android.content.Context;

public interface KpiAnalyticsProvider {
	
	void logPurchase(Context context, String itemId, String itemType, double price, String currency);

	void logLogin(Context context, String userId);

	void logQuery(Context context, String query);
	
	void logContentView(Context context, String contentId, String contentType, String contentName);
	
	void logShare(String contentId, String shareMode);
	
	void logRating(Context context, int rating, String comment);

}
