/*
 * Looks up a locality through the Google Maps geocoding JSON web API. getLocality builds the
 * request URL, fetchLocality downloads it and logs problems, and parseLocality picks the locality
 * name out of the response. Every failure ends as a null result rather than an exception.
 */
package com.ixneren.common.android.geo;

import com.ixneren.common.URLUtil;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GoogleMapsGeocoder {
	private final Locale locale = Locale.getDefault();

	String getLocality(double latitude, double longitude) {
		// The coordinates use Java's default double-to-string format, and the reply language
		// follows the device's default locale captured at construction.
		String url = "https://maps.google.com/maps/api/geocode/json?sensor=true&latlng=" + latitude + "," +longitude + "&language="+locale.getLanguage();

		return fetchLocality(url);
	}
	
	/**
	 * Scans the results in order and returns the short_name of the first address component whose
	 * types include "locality", or null when none do. It throws JSONException when "results" or
	 * the nested arrays are missing.
	 */
	String parseLocality(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		
		JSONArray results = jsonObject.getJSONArray("results");
		
		for (int i=0 ; i<results.length() ; i++) {
			JSONObject result = results.getJSONObject(i);
			JSONArray addressComponents = result.getJSONArray("address_components");
			for (int j=0 ; j<addressComponents.length() ; j++) {
				JSONObject addressComponent = addressComponents.getJSONObject(j);
				
				JSONArray types = addressComponent.getJSONArray("types");
				for (int k=0 ; k<types.length() ; k++) {
					if (types.getString(k).equals("locality")) {
						String locality = addressComponent.getString("short_name");
						
						if (locality != null) {
							return locality;
						}
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Fetches with 15-second timeouts and a 20 KB buffer. A missing locality is logged as an
	 * IllegalStateException. On any exception, the response text, when one arrived, is logged cut
	 * to 2048 characters, and null is returned.
	 */
	String fetchLocality(String url) {
		HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
		
		String resultStr = null;
		final byte[] dataBuffer = new byte[20480];
		// message of a stripped debug log; the result is unused
		new StringBuilder().append("reading: ").append(url);
		final int readTimeout = 15000;
		
		try {
			resultStr = URLUtil.fetchText(url, null, readTimeout, readTimeout, dataBuffer);
			String locality = parseLocality(resultStr);
			if (locality == null) {
				logger.logException(new IllegalStateException("No locality in google maps result - url was [" + url +"]"));
			}
			return locality;
		} catch (Exception e) {
			if (resultStr != null) {
				logger.logMessage("Google Maps returned [" + (resultStr.length() > 2048 ? resultStr.substring(0,2048) : resultStr) + "]");
			}
			logger.logException(e);
		}
		
		return null;
	}
}
