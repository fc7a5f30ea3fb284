/*
 * Builds and posts the app's notifications, either at once or through an alarm at a fixed hour of
 * day. sendNotification packs the request into a Bundle with a task-stack PendingIntent. It then
 * either calls showNotification directly or has scheduleNotification set an RTC_WAKEUP alarm; the
 * alarm's broadcast reaches PhotosuiteNotificationManagerAlarmReceiver, which calls handleAlarm
 * and so showNotification with the same bundle. Every alarm uses the same receiver intent and
 * request code 0, so a new alarm replaces the pending one and at most one delayed notification
 * waits at a time. lastScheduledTimes records which id type owns that alarm so cancel can withdraw
 * it, and the single instance from getInstance holds that map.
 */
package com.ixneren.photosuite.jobs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.ixneren.android.common.lib.R;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Colors;
import com.ixneren.common.android.KpiAnalyticsFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NotificationHelper;
import com.ixneren.common.android.notifications.NotificationCanceller;
import com.ixneren.common.android.notifications.NotificationIdType;
import com.ixneren.common.android.notifications.NotificationRequest;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class PhotosuiteNotificationManager implements NotificationCanceller{
  /**
   * Short keys for the notification bundle; the bundle travels inside the alarm intent and comes
   * back to showNotification, so writer and reader must use the same keys.
   */
  private static final String EXTRA_NOTIFICATION_TYPE = "y";
  private static final String EXTRA_TEXT = "x";
  private static final String EXTRA_TITLE = "t";
  private static final String EXTRA_IMAGE_URL = "p";
  private static final String EXTRA_IMAGE_RESOURCE = "i";
  private static final String EXTRA_PENDING_INTENT = "a";
  private static final String EXTRA_NOTIFICATION_BUNDLE = "n";

  /**
   * Hour at which a deferred notification fires; NOW's -1 never reaches scheduleNotification,
   * because sendNotification shows NOW notifications at once.
   */
  private enum ValidHourForNotification{
    NOW(-1),
    MORNING(9),
    EVENING(16);

    int hour;
    ValidHourForNotification(int hour){
      this.hour = hour;
    }
  }

  private static PhotosuiteNotificationManager instance = new PhotosuiteNotificationManager();

  /**
   * Per id type, the time a notification was last shown or the time its alarm is set for, cleared
   * whenever a new alarm is set. It is held in memory only, so it starts empty in a new process.
   */
  private Map<NotificationIdType, Long> lastScheduledTimes;

  public static PhotosuiteNotificationManager getInstance() {
    return instance;
  }

  private PhotosuiteNotificationManager(){
    lastScheduledTimes = new HashMap<>(NotificationIdType.values().length);
  }

  // Notifications are shown right away between 9:00 and 22:00, except 11:00-16:00 which is deferred to 16:00
  private static ValidHourForNotification getValidHour(){
    GregorianCalendar calendar = new GregorianCalendar();
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    if(hour < 9 || hour >= 22){
      return ValidHourForNotification.MORNING;
    }

    if(hour >= 11 && hour < 16){
      return ValidHourForNotification.EVENING;
    }

    return ValidHourForNotification.NOW;
  }

  /**
   * Reads the bundle written by sendNotification and posts it unless the type's preference
   * disables it. The preference is read at show time, so an alarm for a type disabled in the
   * meantime only logs "disallowed". delayed only picks the analytics label.
   */
  private void showNotification(Context context, Bundle notificationBundle, boolean delayed){
    String type = notificationBundle.getString(EXTRA_NOTIFICATION_TYPE);
    NotificationType notificationType = NotificationType.get(type);
    String analyticsEvent = notificationType.getName().toLowerCase() + "_notification";
    if(!notificationType.getPrefsGetter().isNotificationEnabled(context)){
      AnalyticsFactory.getAnalytics().trackUserEventWithParams(analyticsEvent, "disallowed");
      return;
    }

    String actionParam = "shown";
    if(delayed){
      actionParam = "shownDelayed";
    }

    AnalyticsFactory.getAnalytics().trackUserEventWithParams(analyticsEvent, actionParam);
    KpiAnalyticsFactory.getProvider().logContentView(context, "notification", notificationType.getName().toLowerCase(), null);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
    builder.setContentTitle(notificationBundle.getString(EXTRA_TITLE));

    String text = notificationBundle.getString(EXTRA_TEXT);
    builder.setContentText(text);
    builder.setTicker(text);
    builder.setAutoCancel(true);
    builder.setPriority(0);
    builder.setSmallIcon(R.drawable.b);
    builder.setColor(Colors.getPrimaryColor(context));

    String imagePath = notificationBundle.getString(EXTRA_IMAGE_URL);
    // getInt yields 0 when no resource was stored, so 0 means none; when both a path and a
    // resource are present the assertion logs and the path wins.
    int resource = notificationBundle.getInt(EXTRA_IMAGE_RESOURCE);
    Bitmap bitmap = null;
    if (imagePath != null) {
      Log.mustBeTrueWithMessage(0 == resource, "Notification request with both image path and image resource");
      bitmap = BitmapHelper.loadBitmapWithRetries(imagePath, 2, 2);
    } else if (0 != resource) {
      bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
    }

    if(null != bitmap) {
      NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
          .bigPicture(bitmap)
          .setSummaryText(text);

      builder.setStyle(bigPictureStyle);
    }
    builder.setContentIntent(notificationBundle.getParcelable(EXTRA_PENDING_INTENT));

    Notification n = builder.build();
    // Removes any notification already shown under this id, and also a future alarm recorded for
    // the type, so a type shows once at a time. On the alarm path the recorded time has already
    // passed, so only the old notification is removed.
    cancel(context, notificationType.getIdType());
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationHelper.createDefaultChannel(context, nm);
    nm.notify(notificationType.getIdType().getNotificationId(), n);
  }

  /**
   * Example: at 23:30 with hour 9, today's 9:00 is before now, so the alarm goes to 9:00 tomorrow;
   * at 12:00 with hour 16 it stays today. Returns the alarm time in milliseconds.
   */
  private long scheduleNotification(Context context, Bundle notificationBundle, int hour){
    Calendar now = new GregorianCalendar();

    Calendar cal = new GregorianCalendar();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, 0);
    if(cal.before(now)){
      cal.add(Calendar.DAY_OF_MONTH, 1);
    }

    Intent intent = new Intent(context, PhotosuiteNotificationManagerAlarmReceiver.class);
    intent.putExtra(EXTRA_NOTIFICATION_BUNDLE, notificationBundle);
    // FLAG_UPDATE_CURRENT puts this bundle into the existing PendingIntent for the receiver, and
    // setting an alarm with an equal PendingIntent replaces the alarm already set.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    long time = cal.getTimeInMillis();
    am.set(AlarmManager.RTC_WAKEUP, time, pi);

    String type = notificationBundle.getString(EXTRA_NOTIFICATION_TYPE);
    NotificationType notificationType = NotificationType.get(type);
    // The new alarm replaces any earlier one, so no other type owns a pending alarm any more.
    lastScheduledTimes.clear();
    lastScheduledTimes.put(notificationType.getIdType(), time);

    return time;
  }

  /**
   * Removes the shown notification for the id type, and withdraws the shared alarm only when this
   * type set it and it still lies in the future.
   */
  @Override
  public void cancel(Context context, NotificationIdType idType){
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(idType.getNotificationId());

    long currentTime = System.currentTimeMillis();
    Long lastScheduledTime = lastScheduledTimes.get(idType);
    if(null != lastScheduledTime && lastScheduledTime > currentTime) {
      // Intent matching ignores extras, so this bare intent with request code 0 matches the
      // PendingIntent made in scheduleNotification.
      Intent intent = new Intent(context, PhotosuiteNotificationManagerAlarmReceiver.class);
      PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      am.cancel(pi);
    }
  }

  /**
   * Returns createdAt when shown at once, otherwise the alarm time. isUserInteracted skips the
   * hour window, so a user-triggered notification is never deferred.
   */
  public long sendNotification(Context context, NotificationType type, NotificationRequest notificationRequest, boolean isUserInteracted) {

    Bundle notificationBundle = new Bundle();
    notificationBundle.putString(EXTRA_NOTIFICATION_TYPE, type.getName());
    notificationBundle.putString(EXTRA_TITLE, notificationRequest.getTitle());
    notificationBundle.putString(EXTRA_IMAGE_URL, notificationRequest.getImageUrl());
    notificationBundle.putInt(EXTRA_IMAGE_RESOURCE, null != notificationRequest.getImageResource()? notificationRequest.getImageResource(): 0);
    notificationBundle.putString(EXTRA_TEXT, notificationRequest.getText());

    Intent intent = notificationRequest.getIntent();

    long createdAt = System.currentTimeMillis();
    // A distinct action per call makes this intent differ from earlier ones, so
    // FLAG_UPDATE_CURRENT below yields a new PendingIntent instead of rewriting one held by an
    // older notification; any action the request set is overwritten.
    intent.setAction(Long.toString(createdAt));
    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

    Class<?> targetActivity = notificationRequest.getTargetClass();
    // With a target class, its declared parent activities are stacked beneath the intent so Back
    // leads through them.
    if(null != targetActivity) {
      taskStackBuilder.addParentStack(targetActivity);
    }

    taskStackBuilder.addNextIntent(intent);
    PendingIntent pi = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    notificationBundle.putParcelable(EXTRA_PENDING_INTENT, pi);
    ValidHourForNotification validHour = getValidHour();
    // showNotification runs before the put, so its cancel still sees a future alarm this type owns
    // and withdraws it; the entry then holds the shown time.
    if(isUserInteracted || validHour == ValidHourForNotification.NOW){
      showNotification(context, notificationBundle, false);
      lastScheduledTimes.put(type.getIdType(), createdAt);
      return createdAt;
    }

    return scheduleNotification(context, notificationBundle, validHour.hour);
  }

  void handleAlarm(Context context, Intent intent) {
    Bundle notificationBundle= intent.getBundleExtra(EXTRA_NOTIFICATION_BUNDLE);
    showNotification(context, notificationBundle, true);
  }
}
