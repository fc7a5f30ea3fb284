package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences shared by the library's screens. getRecentColors returns the held array, so changes
 * to it are kept by save().
 */
public class CommonPrefs {
  private static final int RECENT_COLORS = 9;
  private static CommonPrefs instance;

  private final SharedPreferences prefs;
  private final int[] recentColors = new int[RECENT_COLORS];

  private CommonPrefs(Context context) {
    prefs = context.getSharedPreferences("common_prefs", Context.MODE_PRIVATE);
    for (int i = 0; i < RECENT_COLORS; i++) {
      recentColors[i] = prefs.getInt("recent_color_" + i, 0);
    }
  }

  public static synchronized CommonPrefs getInstance(Context context) {
    if (instance == null) {
      instance = new CommonPrefs(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * The last picked colours, newest first; 0 marks an empty slot.
   */
  public int[] getRecentColors() {
    return recentColors;
  }

  public void save() {
    SharedPreferences.Editor editor = prefs.edit();
    for (int i = 0; i < RECENT_COLORS; i++) {
      editor.putInt("recent_color_" + i, recentColors[i]);
    }
    editor.apply();
  }
}
