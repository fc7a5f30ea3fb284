/*
 * Formats times for display: the full weekday name, and a greeting string resource chosen by the
 * hour of the day.
 */
package com.ixneren.common.android;

import android.content.Context;

import com.ixneren.android.common.lib.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Time utilities.
 */
public class TimeUtil {

	/**
	 * Pattern "EEEE" gives the full day name in the default locale and time zone.
	 */
	public static String getDayName(long timeMillis) {
		return new SimpleDateFormat("EEEE").format(timeMillis);
	}
	
	public static String getGreeting(Context context, long timeMillis) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(timeMillis);
		
		// The hour is 0–23 in the default time zone; for example, 20:30 falls in the 19–20 band.
		int hour = now.get(Calendar.HOUR_OF_DAY);
		
		if (hour >= 5 && hour < 12) { // 5:00 - 11:59
			return context.getString(R.string.common_g);
		} else if (hour >= 12 && hour < 15) { // 12:00 - 14:59
			return context.getString(R.string.common_j);
		} else if (hour >= 15 && hour < 19) { // 15:00 - 18:59
			return context.getString(R.string.common_a);
		} else if (hour >= 19 && hour < 21) { // 19:00 - 20:59
			return context.getString(R.string.common_e);
		} else { // 21:00 - 4:59
			return context.getString(R.string.common_h);
		}
	}
}
