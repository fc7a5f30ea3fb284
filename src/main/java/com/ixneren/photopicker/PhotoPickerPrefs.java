/*
 * Process-wide holder of the last search query and the time it was set, read from encrypted
 * preferences once when the single instance is built. setQuery changes memory only; save or
 * saveAsync writes both values back.
 */
package com.ixneren.photopicker;

import android.content.Context;

import com.ixneren.common.android.obfuscation.EncryptedPreferences;
import com.ixneren.common.android.obfuscation.PreferenceObfuscator;

public class PhotoPickerPrefs {
	
	private static PhotoPickerPrefs instance;
	private String lastQuery;
	private long lastQueryTime;
	
	private PhotoPickerPrefs(Context context) {
		PreferenceObfuscator prefs = EncryptedPreferences.getPreferences(context);
	    lastQuery = prefs.getString("com.ixneren.photopicker.lsq", null);
	    lastQueryTime = prefs.getLong("com.ixneren.photopicker.lsqt", 0);
	}

	public static String[] getQueries() {
		return new String[] {};
	}
	
	public static PhotoPickerPrefs getInstance(Context context) {
		if (instance == null) {
			// Uses the application context so the cached instance does not hold the caller's
			// activity.
			instance = new PhotoPickerPrefs(context.getApplicationContext());
		}
		return instance;
	}
	
	String getRecentQuery() {
		// Here 7 * 24 * 3600 * 1000 is 604,800,000 ms, one week, which fits in an int. A stored
		// time of 0 drops the query, and clearing the field means a later save writes null.
		if (lastQueryTime < System.currentTimeMillis() - 7 * 24 * 3600 * 1000) {
			lastQuery = null;
		}
		return lastQuery;
	}
	
	public void save(Context context) {
		synchronized(this) {
			PreferenceObfuscator prefs = EncryptedPreferences.getPreferences(context);
		    prefs.putString("com.ixneren.photopicker.lsq", lastQuery);
		    prefs.putLong("com.ixneren.photopicker.lsqt", lastQueryTime);
		    prefs.commit();
		}
	}
	
	public void saveAsync(Context context) {
		final Context appContext = context.getApplicationContext();
		Thread thread = new Thread() {		
			@Override
			public void run() {
				save(appContext);
			}
		};
		thread.start();
	}
	
	void setQuery(String query) {
		lastQuery = query;
		lastQueryTime = System.currentTimeMillis();
		
	}
}
