/*
 * Receives the alarm broadcasts set by PhotosuiteNotificationManager and hands each intent to the
 * shared manager's handleAlarm, which shows the stored notification.
 */
package com.ixneren.photosuite.jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhotosuiteNotificationManagerAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    PhotosuiteNotificationManager manager = PhotosuiteNotificationManager.getInstance();
    manager.handleAlarm(context, intent);
  }
}
