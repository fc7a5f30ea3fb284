/*
 * A name-keyed registry of notification types, each pairing a notification id type with the
 * preference check that decides whether the user wants it. Four built-ins are registered when the
 * class loads; get returns the one instance per name, so callers compare types with ==.
 */
package com.ixneren.photosuite.jobs;

import com.ixneren.common.android.Log;
import com.ixneren.common.android.notifications.NotificationIdType;

import java.util.HashMap;
import java.util.Map;

public class NotificationType {
  private String name;
  private NotificationIdType idType;
  private NotificationPrefsGetter prefsGetter;

  /**
   * Must be created before the static block below runs, since register writes to it; static
   * initializers run in textual order.
   */
  private static Map<String, NotificationType> registry = new HashMap<>();

  static { //built in notifications
    final NotificationIdType contentNotId = NotificationIdType.TYPE_CONTENT;
    register("DATE_CONTENT_PACK", contentNotId, ContentPacksNotificationPrefsGetter.getInstance());
    final NotificationIdType photoshootNotId = NotificationIdType.TYPE_PHOTOSHOOT;
    register("NEW_PHOTOSHOOT", photoshootNotId, PhotoshootNotificationPrefsGetter.getInstance());
    register("HISTORIC_PHOTOSHOOT", photoshootNotId, PhotoshootNotificationPrefsGetter.getInstance());
    register("NON_DATE_CONTENT_PACK", contentNotId, ContentPacksNotificationPrefsGetter.getInstance());
  }

  private NotificationType(String name, NotificationIdType idType, NotificationPrefsGetter prefsGetter) {
    this.name = name;
    this.idType = idType;
    this.prefsGetter = prefsGetter;
  }

  /**
   * A repeated name keeps the first registration and returns it; the new id type and getter are
   * ignored.
   */
  public static NotificationType register(String name, NotificationIdType idType, NotificationPrefsGetter prefsGetter) {
    NotificationType type = get(name);
    if (type == null) {
      type = new NotificationType(name, idType, prefsGetter);
      registry.put(name, type);
    } else {
      Log.assertFailed("Already initilized "+name);
    }
    return type;
  }

  public static NotificationType get(String name) {
    return registry.get(name);
  }

  public String getName() {
    return name;
  }

  NotificationIdType getIdType() {
    return idType;
  }

  NotificationPrefsGetter getPrefsGetter() {
    return prefsGetter;
  }
}
