package com.ixneren.textpicker;

import android.content.Context;

import com.ixneren.common.android.obfuscation.EncryptedPreferences;
import com.ixneren.common.android.obfuscation.PreferenceObfuscator;

import java.util.HashSet;
import java.util.Set;

public class TextPickerPrefs {
	private static final String KEY_INSTALLED_FONT_FAMILIES = "com.ixneren.textpicker.dfn";
	private static final String KEY_LAST_SELECTION = "com.ixneren.textpicker.lss";
	private static TextPickerPrefs instance;
	
	private Set<String> installedFontFamilies;
	private String lastSelection;
	
	private TextPickerPrefs(Context context) {
		PreferenceObfuscator prefs = EncryptedPreferences.getPreferences(context);
		installedFontFamilies = prefs.getStringSet(KEY_INSTALLED_FONT_FAMILIES, new HashSet<String>());
		lastSelection = prefs.getString(KEY_LAST_SELECTION, null);
	}
	
	static public TextPickerPrefs getInstance(Context context) {
		synchronized (TextPickerPrefs.class) {
			if (instance == null) {
				// Building from the application context keeps the shared instance from holding on
				// to an activity or other short-lived context.
				instance = new TextPickerPrefs(context.getApplicationContext());
			}
			return instance;
		}
	}
	
	public void addInstalledFontFamily(String familyName) {
		synchronized (this) {
			installedFontFamilies.add(familyName);
		}
	}
	
	Set<String> getInstalledFontFamilies() {
		// Hands out the field itself, so changes made through it are written by the next save.
		return installedFontFamilies;
	}
	
	String getLastSelection() {
		return lastSelection;
	}
	
	public void save(Context context) {
		synchronized (this) {
			PreferenceObfuscator prefs = EncryptedPreferences.getPreferences(context);
			prefs.putStringSet(KEY_INSTALLED_FONT_FAMILIES, installedFontFamilies);
			prefs.putString(KEY_LAST_SELECTION, lastSelection);
			prefs.commit();
		}
	}
	
	public void saveAsync(Context context) {
		final Context appContext = context.getApplicationContext();
		// Each call starts a new thread, and save's instance lock runs overlapping saves one at a
		// time.
		new Thread() {
			@Override
			public void run() {
				save(appContext);
			}
		}.start();		
	}

	void setLastSelection(String text) {
		this.lastSelection = text;
		
	}

}
