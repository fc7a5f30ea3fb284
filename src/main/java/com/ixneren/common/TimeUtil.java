/*
 * Formats and shifts times. format2 splits a millisecond duration into days, hours, minutes,
 * seconds and milliseconds and renders it in one of several layouts, and formatShort, formatLong
 * and formatPrettyPrint are shortcuts to it. The date helpers subtract calendar days in a time
 * zone, and format or parse dates at day precision.
 */
package com.ixneren.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

	public static String formatDate(long millis) {
		// Uses the default time zone, so the same millis can give different days on devices set to
		// different zones.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		return sdf.format(new Date(millis));
	}

	public static Date daysAgo(int days) {
		return minusDays(null, days);
	}

	public static Date minusDays(Date date, int days) {
		return minusDaysInZone(date, days, TimeZone.getDefault());
	}

	/**
	 * A null date starts from the calendar's current time, which is how daysAgo counts back from
	 * now. Calendar.DATE subtracts calendar days, so across a daylight-saving change the
	 * wall-clock time is kept rather than exact 24-hour multiples.
	 */
	public static Date minusDaysInZone(Date date, int days, TimeZone tz) {
		Calendar cal = new GregorianCalendar(tz);

		if (date!=null) {
			cal.setTime(date);
		}

		cal.add(Calendar.DATE, -days);
		return cal.getTime();
	}

	public static String formatShort(Locale locale, long timeInMilis) {
		return format2(locale,timeInMilis, FormatType.SHORT);
	}

	public static enum FormatType {
		LONG,
		SHORT,
		PRETTY_PRINT,
		HHMMSSXXX,
		MMmSS_Ss,
		/** format mm:ss */
		MM_SS,
		/** format mm:ss.s */
		MM_SSs
	}

	public static String format2(Locale locale, long timeInMillis, FormatType formatType) {
		String s = "";
		long t = timeInMillis;

		// Negative values are formatted by their magnitude, prefixed with '-'.
		if (t<0) {
			s = "-";
			t = -t;
		}

		// For example, 3,723,456 ms gives 456 ms, 3 s, 2 min, 1 h, 0 days and 4 deciseconds. LONG
		// renders it as 1h 2min 3s 456ms, SHORT as 01:02:03, MM_SS as 62:03 and HHMMSSXXX as
		// 01:02:03.456.
		long mseconds = t%1000;
		long seconds = (t/1000)%60;
		long minutes = (t/(1000*60))%60;
		long hours = (t/(1000*60*60))%24;
		long days = (t/(1000*60*60*24));

		long deciSeconds = mseconds / 100;
		StringBuilder sb = new StringBuilder();

		switch (formatType) {
		// Prints only the largest unit. Seconds need at least 3; anything less prints "now".
		case PRETTY_PRINT:
			sb.append(s);

			if (days>0) {
				sb.append(String.format(locale,"%d day",days));
				if (days>1) {
					sb.append("s");
				}
			} else if (hours>0) {
				sb.append(String.format(locale,"%d hour",hours));
				if (hours>1) {
					sb.append("s");
				}
			} else if (minutes>0) {
				sb.append(String.format(locale,"%d minute",minutes));
				if (minutes>1) {
					sb.append("s");
				}
			} else if (seconds>2) {
				sb.append(String.format(locale,"%d seconds",seconds));
			} else {
				sb.append("now");
			}

			break;
		case LONG:
			sb.append(s);
			// Zero units are skipped, so an input of 0 yields an empty string. The trim at the end
			// removes the trailing space.
			if (days>0) {
				sb.append(String.format(locale,"%dd ", days));
			}

			if (hours>0) {
				sb.append(String.format(locale,"%dh ", hours));
			}

			if (minutes>0) {
				sb.append(String.format(locale,"%dmin ", minutes));
			}

			if (seconds>0) {
				sb.append(String.format(locale,"%ds ", seconds));
			}

			if (mseconds>0) {
				sb.append(String.format(locale,"%dms ",mseconds));
			}
			break;
		case SHORT:
			sb.append(s);
			if (days==0) {
				sb.append(String.format(locale,"%02d:%02d:%02d", hours,minutes,seconds));
			} else {
				sb.append(String.format(locale,"%dd%02d:%02d:%02d", days, hours,minutes,seconds));
			}
			break;

		case MM_SS:
			// Days and hours fold into the minute count, so minutes may exceed 59, as in 62:03.
			if (days>0) {
				hours += 24*days;
			}

			if (hours>0) {
				minutes+=60*hours;
			}

			sb.append(s);
			sb.append(String.format(locale,"%d:%02d",
					minutes, seconds));
			break;

		case MM_SSs:
			if (days>0) {
				hours += 24*days;
			}

			if (hours>0) {
				minutes+=60*hours;
			}

			sb.append(s);
			sb.append(String.format(locale,"%d:%02d.%01d",
					minutes, seconds, deciSeconds));			
			break;
		case MMmSS_Ss:
			if (days>0) {
				hours += 24*days;
			}

			if (hours>0) {
				minutes+=60*hours;
			}

			sb.append(s);
			if (minutes>0) {
				sb.append(String.format(locale,"%02dm", minutes));
			}
			sb.append(String.format(locale,"%02d.%01ds", seconds, deciSeconds));
			break;

		case HHMMSSXXX:
			if (days>0) {
				hours += 24*days;
			}

			sb.append(s);
			sb.append(String.format(locale,"%02d", hours));
			sb.append(":");
			sb.append(String.format(locale,"%02d", minutes));
			sb.append(":");
			sb.append(String.format(locale,"%02d", seconds));
			sb.append(".");
			sb.append(String.format(locale,"%03d", mseconds));

			break;
		}

		return sb.toString().trim();
	}

	public static String formatPrettyPrint(Locale locale, long timeInMilis) {
		return format2(locale,timeInMilis, FormatType.PRETTY_PRINT);
	}

	public static String formatLong(Locale locale, long timeInMilis) {
		return format2(locale,timeInMilis, FormatType.LONG);
	}

	public static Date parseDate(String dateString, Locale locale) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", locale);

		try {
			return simpleDateFormat.parse(dateString);
		} catch (ParseException e) {
			// A parse failure surfaces as an unchecked IllegalStateException that carries the
			// input and the ParseException.
			throw new IllegalStateException("Invalid date string to parse: [" + dateString + "]", e);
		}

	}

}
