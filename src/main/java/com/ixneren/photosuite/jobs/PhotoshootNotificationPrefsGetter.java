/*
 * An eagerly created single instance that reads the photoshoot preference flag on every call;
 * NotificationType registers it for both photoshoot notification types.
 */
package com.ixneren.photosuite.jobs;

import android.content.Context;

import com.ixneren.common.android.photoshoot.PhotoshootPrefs;

/**
 * Tells whether the user enabled photoshoot notifications
 */
class PhotoshootNotificationPrefsGetter implements NotificationPrefsGetter {
  private static PhotoshootNotificationPrefsGetter instance = new PhotoshootNotificationPrefsGetter();

  static PhotoshootNotificationPrefsGetter getInstance() {
    return instance;
  }

  @Override
  public boolean isNotificationEnabled(Context context) {
    return PhotoshootPrefs.getInstance(context).isSpnEnabled();
  }
}
