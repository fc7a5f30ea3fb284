package com.ixneren.photopicker;

import android.content.Context;

import com.ixneren.common.android.obfuscation.EncryptedPreferences;
import com.ixneren.common.android.obfuscation.PreferenceObfuscator;

/**
 * Process-wide singleton holding the last search query and its time, kept in EncryptedPreferences.
 */
public class PhotoPickerPrefs {
	
	private static PhotoPickerPrefs instance;
	private String lastQuery;
	private long lastQueryTime;
	
	private PhotoPickerPrefs(Context context) {
		PreferenceObfuscator iop = EncryptedPreferences.getPreferences(context);
	    lastQuery = iop.getString("com.ixneren.photopicker.lsq", null);
	    lastQueryTime = iop.getLong("com.ixneren.photopicker.lsqt", 0);
	}

	public static String[] getQueries() {
		return new String[] {};
	}
	
	public static PhotoPickerPrefs getInstance(Context context) {
		if (instance == null) {
			// The application context is used, so no activity is held.
			instance = new PhotoPickerPrefs(context.getApplicationContext());
		}
		return instance;
	}
	
	String getRecentQuery() {
		// 7 * 24 * 3600 * 1000 = 604,800,000 ms, one week, which fits in an int. Only the
		// in-memory query is cleared; the default time 0 always expires.
		if (lastQueryTime < System.currentTimeMillis() - 7 * 24 * 3600 * 1000) {
			lastQuery = null;
		}
		return lastQuery;
	}
	
	public void save(Context context) {
		// Locked so concurrent saveAsync threads do not interleave writes.
		synchronized(this) {
			PreferenceObfuscator iop = EncryptedPreferences.getPreferences(context);
		    iop.putString("com.ixneren.photopicker.lsq", lastQuery);
		    iop.putLong("com.ixneren.photopicker.lsqt", lastQueryTime);
		    iop.commit();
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
	
	/**
	 * In memory only; call save or saveAsync to persist.
	 */
	void setQuery(String query) {
		lastQuery = query;
		lastQueryTime = System.currentTimeMillis();
		
	}
}
