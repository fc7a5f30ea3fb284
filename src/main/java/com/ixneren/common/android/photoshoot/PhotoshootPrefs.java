/*
 * Process-wide cache of two boolean flags kept in EncryptedPreferences, both defaulting to true.
 * They are read once, when getInstance first runs. The setters change only the cached values until
 * save or saveAsync writes both back and commits.
 */
package com.ixneren.common.android.photoshoot;

import android.content.Context;

import com.ixneren.common.android.obfuscation.EncryptedPreferences;
import com.ixneren.common.android.obfuscation.PreferenceObfuscator;

public class PhotoshootPrefs {
	private static PhotoshootPrefs instance;
	private boolean exifPref;
	private boolean spnPref;

	private PhotoshootPrefs(Context appContext) {
		PreferenceObfuscator preferences = EncryptedPreferences
				.getPreferences(appContext);
		exifPref = preferences.getBoolean("com.ixneren.photoshoot.epp", true);
		spnPref = preferences.getBoolean("com.ixneren.photoshoot.spn", true);
	}

	public static PhotoshootPrefs getInstance(Context context) {
		if (instance == null) {
			// Later calls return this same instance, whatever context they pass.
			instance = new PhotoshootPrefs(context.getApplicationContext());
		}

		return instance;
	}

	public boolean isExifEnabled() {
		return exifPref;
	}

	public boolean isSpnEnabled() {
		return spnPref;
	}

	public void save(Context context) {
		// Locking on the instance makes concurrent saves write one after another.
		synchronized (this) {
			PreferenceObfuscator preferences = EncryptedPreferences
					.getPreferences(context);
			preferences.putBoolean("com.ixneren.photoshoot.epp", exifPref);
			preferences.putBoolean("com.ixneren.photoshoot.spn", spnPref);
			preferences.commit();
		}
	}

	public void saveAsync(Context context) {
		final Context appContext = context.getApplicationContext();

		// Each call starts its own thread and returns at once; the values written are those held
		// when the thread runs.
		new Thread() {
			@Override
			public void run() {
				PhotoshootPrefs.this.save(appContext);
			}
		}.start();

	}

	public void setExifEnabled(boolean exifEnabled) {
		this.exifPref = exifEnabled;
	}

	public void setSpnEnabled(boolean spnEnabled) {
		this.spnPref = spnEnabled;
	}

}
