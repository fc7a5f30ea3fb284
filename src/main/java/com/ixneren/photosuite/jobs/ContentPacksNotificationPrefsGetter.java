/*
 * A lazily created single instance that reads, on every call, whether the content pack preferences
 * allow notifications; NotificationType pairs it with both content pack types.
 */
package com.ixneren.photosuite.jobs;

import android.content.Context;

import com.ixneren.content.packs.ContentPacksPrefs;

public class ContentPacksNotificationPrefsGetter implements NotificationPrefsGetter {
  private static ContentPacksNotificationPrefsGetter instance = null;

  public static ContentPacksNotificationPrefsGetter getInstance() {
    if (instance == null) {
      instance = new ContentPacksNotificationPrefsGetter();
    }
    return instance;
  }

  @Override public boolean isNotificationEnabled(Context context) {
    return ContentPacksPrefs.getInstance(context).isShowNotifications();
  }
}
