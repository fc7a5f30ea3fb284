/*
 * Keeps the Instagram login in the private "Instagram_Preferences" store. saveSession writes the
 * token and three user fields, clear sets all four to null, and getAccessToken returns null when
 * none is stored. One editor is reused, and each write commits synchronously.
 */
package com.ixneren.common.android.instagram;

import android.content.Context;
import android.content.SharedPreferences;

public class InstagramSession {
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;

	public InstagramSession(Context context) {
		sharedPref = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
		editor = sharedPref.edit();
	}

	public String getAccessToken() {
		return sharedPref.getString("access_token", null);
	}

	public void clear() {
		editor.putString("id", null);
		editor.putString("name", null);
		editor.putString("access_token", null);
		editor.putString("username", null);
		editor.commit();
	}

	public void saveSession(String token, String id, String username, String name) {
		editor.putString("id", id);
		editor.putString("name", name);
		editor.putString("access_token", token);
		editor.putString("username", username);
		editor.commit();
	}
}
