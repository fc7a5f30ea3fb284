package com.ixneren.slideshow;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.ixneren.common.android.NotificationHelper;
import com.ixneren.slideshow.lib.R;

/**
 * One-time notifications about news in the app: video support, and the 2017 sale while it runs.
 * Each is posted at most once per install.
 */
public class NewFeatureNotification {
  private static final int VIDEO_FEATURE_NOTIFICATION_ID = 7001;
  private static final int SALE_2017_NOTIFICATION_ID = 7002;

  /**
   * Tells users who made slideshows before that videos can now go in them.
   */
  public static void showVideoFeatureNotification(Context context) {
    if (Files.countSlideshows(context, Files.SlideshowType.USER_GENERATED) == 0) {
      return;
    }

    show(context, "nfnv", VIDEO_FEATURE_NOTIFICATION_ID, R.string.video_feature_notification_title,
        R.string.video_feature_notification_text, new Intent(context, MainActivity.class));
  }

  /**
   * Announces the sale to users who still see ads, while the sale runs; a tap opens the sale
   * screen.
   */
  public static void showSale2017Notification(Context context) {
    if (!PurchasePlanActivity.isSaleRunning() || Prefs.getInstance(context).hasRun()) {
      return;
    }

    show(context, "nfns", SALE_2017_NOTIFICATION_ID, R.string.sale_2017_notification_title,
        R.string.sale_2017_notification_text, new Intent(context, Sale2017Activity.class));
  }

  public static void cancelSale2017Notification(Context context) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(SALE_2017_NOTIFICATION_ID);
  }

  private static void show(Context context, String shownKey, int notificationId, int titleResId, int textResId, Intent intent) {
    SharedPreferences prefs = context.getSharedPreferences("new_feature_notifications", Context.MODE_PRIVATE);
    if (prefs.getBoolean(shownKey, false)) {
      return;
    }
    prefs.edit().putBoolean(shownKey, true).apply();

    PendingIntent pi = PendingIntent.getActivity(context, notificationId, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
        .setSmallIcon(com.ixneren.slideshow.R.drawable.notification_icon)
        .setContentTitle(context.getString(titleResId))
        .setContentText(context.getString(textResId))
        .setAutoCancel(true)
        .setContentIntent(pi);

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationHelper.createDefaultChannel(context, nm);
    nm.notify(notificationId, builder.build());
  }
}
