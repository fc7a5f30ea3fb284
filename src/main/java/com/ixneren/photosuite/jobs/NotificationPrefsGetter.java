/*
 * Per notification type check of whether the user allows that kind.
 */
package com.ixneren.photosuite.jobs;

import android.content.Context;

public interface NotificationPrefsGetter {
  boolean isNotificationEnabled(Context context);
}
