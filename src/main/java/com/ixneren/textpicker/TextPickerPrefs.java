package com.ixneren.textpicker;

import android.content.Context;

import com.ixneren.common.android.obfuscation.EncryptedPreferences;
import com.ixneren.common.android.obfuscation.PreferenceObfuscator;

import java.util.HashSet;
import java.util.Set;

public class TextPickerPrefs {
	private static final String KEY_DEFAULT_FILE_NAMES = "com.ixneren.textpicker.dfn";
	private static final String KEY_LAST_SELECTION = "com.ixneren.textpicker.lss";
	private static TextPickerPrefs instance;
	
	private Set<String> texts;
	private String lastSelection;
	
	private TextPickerPrefs(Context context) {
		PreferenceObfuscator prefs = EncryptedPreferences.getPreferences(context);
		texts = prefs.getStringSet(KEY_DEFAULT_FILE_NAMES, new HashSet<String>());
		lastSelection = prefs.getString(KEY_LAST_SELECTION, null);
	}
	
	static public TextPickerPrefs getInstance(Context context) {
		synchronized (TextPickerPrefs.class) {
			if (instance == null) {
				// The application context is stored so that the shared instance does not keep an
				// Activity alive. Only the first caller's context is used.
				instance = new TextPickerPrefs(context.getApplicationContext());
			}
			return instance;
		}
	}
	
	public void addText(String text) {
		synchronized (this) {
			texts.add(text);
		}
	}
	
	Set<String> getTexts() {
		// Returns the stored set itself, so changes made through it are written by the next save.
		return texts;
	}
	
	String getLastSelection() {
		return lastSelection;
	}
	
	public void save(Context context) {
		// Locking on this stops a background save from overlapping a direct save.
		synchronized (this) {
			PreferenceObfuscator prefs = EncryptedPreferences.getPreferences(context);
			prefs.putStringSet(KEY_DEFAULT_FILE_NAMES, texts);
			prefs.putString(KEY_LAST_SELECTION, lastSelection);
			prefs.commit();
		}
	}
	
	public void saveAsync(Context context) {
		// The application context is taken here, so the Activity can finish while the thread is
		// still writing.
		final Context appContext = context.getApplicationContext();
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
