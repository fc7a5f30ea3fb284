/*
 * Optional extra notification source for the periodic job: a recurring request built from the
 * recorded history, plus one immediate request per run.
 */
package com.ixneren.photosuite.jobs;

import com.ixneren.common.android.notifications.NotificationRequest;

import java.util.List;

public interface JobsProvider {
  NotificationRequest createRequest(List<NotificationSchedulerPrefs.RequestedNotification> notifications);

  NotificationType getRecurringType();

  NotificationRequest createImmediateRequest();

  NotificationType getImmediateType();
}
