/*
 * Runs after the base receiver's own handling of the same broadcast. It reports an install event
 * tagged with this app's package name and the device locale's country, then forwards the raw
 * referrer string. Next it parses the referrer into a key/value map. Any throwable raised along
 * the way is caught and logged, so nothing escapes onReceive.
 */
package com.ixneren.ads.lib;

import android.content.Context;
import android.content.Intent;

import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.GoogleAnalytics;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.OnInstallReceiver;

import java.util.HashMap;

/**
 * On the install referrer broadcast, always logs an ApplicationInstall event. For utm_source
 * starting with "IxnerenAds", it also logs campaign and conversion events.
 */
public class IxnerenAdsInstallReceiver extends OnInstallReceiver {
	private static final String TAG = IxnerenAdsInstallReceiver.class.getSimpleName();
	/**
	 * Reassigned on every broadcast, so it always holds the instance for the latest context.
	 */
	private GoogleAnalytics analytics;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		try {
			String source = AndroidUtil.getPackageName(context);

			analytics = GoogleAnalytics.getInstance(context);
			
			String country = context.getResources().getConfiguration().locale.getCountry();
			
			analytics.sendUserEvent("ApplicationInstall", source, country, null);
			
			// The install event above is still sent for a null intent; only the referrer handling
			// is skipped.
			if (intent == null) {
				return;
			}
			
			String input = intent.getStringExtra("referrer");
			
			analytics.sendReferrerScreen(input);
			
			HashMap<String,String> extractedValues = new HashMap<String,String>();
			
			if (input != null) {
				// Unescaping &amp; first lets HTML-escaped separators split like plain &.
				input = input.replaceAll("&amp;", "&");

				// The referrer may arrive URL-encoded or plain: split pairs on & / %26 and key from value on = / %3D
				String[] recieverPairs = input.split("%26|&");

				for (String currPair : recieverPairs) {
					String[] keyVal = currPair.split("%3D|=");
					// Parsing stops at the first pair that does not split into exactly two parts,
					// dropping everything after it. For example,
					// "utm_source=IxnerenAds_x&flag&utm_medium=wall" keeps only utm_source, and a
					// value containing "=" also ends the loop.
					if (keyVal.length != 2)
						break;

					// Only %20 is decoded. A repeated key overwrites the earlier value.
					extractedValues.put(keyVal[0], keyVal[1].replaceAll("%20", " "));
				}
			}

			new StringBuilder().append("extracted: ").append(extractedValues.toString());

			String utmSource = extractedValues.get("utm_source");
			
			
			if (!StringUtil.isEmpty(utmSource) && utmSource.startsWith("IxnerenAds")) {
				Long utmContent = null;
				try {
					// A missing utm_content makes parseLong see null and throw
					// NumberFormatException, as does a non-numeric value such as "abc"; either way
					// utmContent stays null.
					utmContent = Long.parseLong(extractedValues.get("utm_content"));
				} catch (NumberFormatException e) {
					//no utm_content parameter
				}
				
				String utmCampaign = extractedValues.get("utm_campaign");
				new StringBuilder().append("tracking: ").append(utmCampaign).append(", Installed, ").append(source).append(", ").append(utmContent);
				analytics.sendUserEvent(utmCampaign, "Installed", source, utmContent);
				

				String utmMedium = extractedValues.get("utm_medium");
				new StringBuilder().append("tracking: Convertions, ").append(utmMedium).append(", ").append(source);
				analytics.sendUserEvent("Convertion", utmMedium, source, null);
			}
		} catch (Throwable t) {
			// Logged through both the handled-exception logger and the error log, then swallowed.
			HandledExceptionLoggerFactory.getLogger().logException(t);
			Log.logError("Ixneren_install", "error:", t);
		}
	}
}
