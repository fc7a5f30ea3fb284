package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixneren.common.Callbacks;
import com.ixneren.common.StringGenerator;

/**
 * Creates a unique installation id and keeps it for a full install -> uninstall cycle.
 */
public class InstallationId {
	private static String installationId = null;
	
	/**
	 * Cached in a static field, so prefs are read at most once per process.
	 */
	public static synchronized String getInstallationId(Context context) {
		if (installationId == null) {
			loadOrCreateId(context);
		}
		return installationId;
	}
	
	/**
	 * Reads (or creates) the id off the UI thread and hands it to the callback on the UI thread.
	 */
	public static void getInstallationIdAsync(final Context context, final Callbacks.Callback<String> callback) {
		AndroidUtil.runInBackground(new Runnable() {
			@Override
			public void run() {
				final String id = getInstallationId(context);
				AndroidUtil.postOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(id);
					}
				});
			}
		});
	}

	private static void loadOrCreateId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
		
		String key = "k";
		String id = sp.getString(key, null);
		
		// No stored id means first run since install or since app data was cleared; the new
		// 10-character alphanumeric id then persists.
		if (id == null) {
			id = StringGenerator.generateRandom(StringGenerator.AlphaBet.ALPHANUMERIC, 10);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, id);
			editor.apply();
		}
		
		installationId = id;
		new StringBuilder().append("Installation id: ").append(installationId);
	}
	
}
