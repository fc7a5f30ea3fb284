/*
 * Keeps the history of sent notifications as a list of type and time, newest last, loaded once
 * from SharedPreferences into a process-wide instance. Callers append with addNotification and
 * must call save to write the whole list back as "NAME|time" strings. Missing or unreadable data
 * yields a single NON_DATE_CONTENT_PACK record stamped with the load time, which the periodic job
 * treats as its first-run marker.
 */
package com.ixneren.photosuite.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixneren.common.SerializationUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple stack like mechanism to save the requested notifications and their times
 * The most recent notification is on top of the stack
 */
public class NotificationSchedulerPrefs {
  private static NotificationSchedulerPrefs instance;
  /**
   * Live list handed to callers by getNotifications; additions stay in memory until save.
   */
  private List<RequestedNotification> notifications;

  public static class RequestedNotification {
    private NotificationType type;
    private long time;

    long getTime() {
      return time;
    }

    NotificationType getType() {
      return type;
    }

    RequestedNotification(NotificationType type, long time) {
      this.type = type;
      this.time = time;
    }

    private RequestedNotification(String s) {
      // The bar is escaped because split takes a regex, in which a bare bar matches the empty
      // string.
      final String[] split = s.split("\\|");
      Log.mustBeTrueWithMessage(split.length == 2, s+ " is invalid scheduler pref value");
      type = NotificationType.get(split[0]);
      // A non-numeric time or a missing part throws, and parseNotifications then drops the whole
      // stored list for the default one.
      time = Long.parseLong(split[1]);
    }

    @Override
    public String toString() {
      return type.getName() + "|"+ time;
    }

  }

  private String serialize(List<RequestedNotification> requestedNotifications) {
    final List<String> StringRep = new ArrayList<>(requestedNotifications.size());
    for (RequestedNotification requestedNotification: requestedNotifications){
      StringRep.add(requestedNotification.toString());
    }
    return SerializationUtil.serializeList(StringRep);
  }

  /**
   * Keeps only the application context, and reads the prefs once; later calls ignore their
   * context.
   */
  public static NotificationSchedulerPrefs getInstance(Context context) {
    if (instance == null) {
      instance = new NotificationSchedulerPrefs(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * The record's time is the moment of first load, so the first periodic interval is counted from
   * then.
   */
  private List<RequestedNotification> createDefaultNotifications() {
    List<RequestedNotification> defaultList = new ArrayList<>();
    defaultList.add(new RequestedNotification(NotificationType.get("NON_DATE_CONTENT_PACK"), System.currentTimeMillis()));
    return defaultList;
  }

  private List<RequestedNotification> parseNotifications(String str) {
    try {
      final List<String> deserialize = SerializationUtil.deserializeList(str);

      if (deserialize == null || deserialize.isEmpty()) {
        return createDefaultNotifications();
      }

      List<RequestedNotification> requestedNotifications = new ArrayList<>(deserialize.size());

      for (String s: deserialize){
        requestedNotifications.add(new RequestedNotification(s));
      }
      return requestedNotifications;

    } catch (Throwable t) {
      HandledExceptionLoggerFactory.getLogger().logException(t);
      return createDefaultNotifications();
    }
  }

  /**
   * The time is unboxed into a long, so a null time throws.
   */
  void addNotification(NotificationType type, Long time) {
      notifications.add(new RequestedNotification(type, time));
  }

  List<RequestedNotification> getNotifications() {
    return notifications;
  }

  private NotificationSchedulerPrefs(Context context) {
    final SharedPreferences preferences = context.getSharedPreferences("notificationScheduler", Context.MODE_PRIVATE);
    this.notifications = parseNotifications(preferences.getString("nst",""));

  }

  /**
   * The whole list is rewritten each time, and apply writes it asynchronously.
   */
  public void save(Context context) {
    SharedPreferences.Editor edit = context.getSharedPreferences("notificationScheduler", Context.MODE_PRIVATE).edit();
    edit.putString("nst", serialize(notifications));
    edit.apply();
  }

}
