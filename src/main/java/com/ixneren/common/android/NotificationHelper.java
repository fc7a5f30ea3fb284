/*
 * Builds a notification that relaunches the app through its launcher intent and posts it under one
 * fixed id. The "default" channel is created first on every call, since the builder targets it.
 */
package com.ixneren.common.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixneren.android.common.lib.R;

/**
 * Posts the "come back" notification, which opens the app.
 */
public class NotificationHelper {
  private static final int NOTIFICATION_ID = 7100;

  private static final NotificationHelper instance = new NotificationHelper();

  public static NotificationHelper getInstance() {
    return instance;
  }

  public void show(Context context, int iconResId) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Using the notification id as the request code together with FLAG_UPDATE_CURRENT keeps a
    // single pending intent, which is refreshed on each show.
    PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
        .setSmallIcon(iconResId)
        .setContentTitle(AndroidUtil.getAppName(context))
        .setContentText(context.getString(R.string.come_back_notification_text))
        .setAutoCancel(true)
        .setContentIntent(pi);

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    createDefaultChannel(context, nm);
    // The same id each time means that a newer post replaces the previous notification.
    nm.notify(NOTIFICATION_ID, builder.build());
  }

  /**
   * The builders post to the "default" channel, which must exist from API 26.
   */
  public static void createDefaultChannel(Context context, NotificationManager nm) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is named after the app's label. Creating a channel that already exists again
      // does no harm, so calling this before every post is fine.
      nm.createNotificationChannel(new NotificationChannel("default",
          context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
    }
  }
}
