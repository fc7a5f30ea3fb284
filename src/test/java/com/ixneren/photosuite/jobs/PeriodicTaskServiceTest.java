package com.ixneren.photosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixneren.common.android.IxnerenRemoteConfigRefreshJobService;
import com.ixneren.common.android.notifications.NotificationIdType;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.localserver.LocalServer;
import com.ixneren.photosuite.games.quiz.QuizActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PeriodicTaskServiceTest {

  private static ShadowAlarmManager.ScheduledAlarm alarmFor(Context context, Class<?> target) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
      Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
      if (intent != null && intent.getComponent() != null && target.getName().equals(intent.getComponent().getClassName())) {
        return alarm;
      }
    }
    return null;
  }

  private static void runJob(Application app, Class<? extends android.app.Service> job) throws Exception {
    ServiceController<? extends android.app.Service> service = Robolectric.buildService(job,
        shadowOf(alarmFor(app, job).operation).getSavedIntent()).create().startCommand(0, 1);
    long deadline = System.currentTimeMillis() + 60000;
    while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void theJobPostsAQuizThatOpensTheQuizWithItsId() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    TimeZone zone = TimeZone.getDefault();
    // A zone where it is now 10:xx, when notifications are shown at once.
    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", Math.floorMod(10 - utc.get(Calendar.HOUR_OF_DAY) + 11, 24) - 11)));
    try {
      ReflectionHelpers.setField(CatalogReader.getInstance(app), "catalog", Catalog.fromJson("{\"contentPacks\":[]}"));
      // The app's remote-config refresh names the quizzes file of the local server.
      LocalServer.start();
      runJob(app, IxnerenRemoteConfigRefreshJobService.class);
      runJob(app, PeriodicTaskService.class);

      NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      android.app.Notification quiz = null;
      for (android.service.notification.StatusBarNotification posted : notificationManager.getActiveNotifications()) {
        if (posted.getId() == NotificationIdType.TYPE_FACE_CHANGER_GAME.getNotificationId()) {
          quiz = posted.getNotification();
        }
      }
      assertNotNull(quiz);
      assertEquals("Shapes", shadowOf(quiz).getContentTitle());
      Intent opens = shadowOf(quiz.contentIntent).getSavedIntent();
      assertEquals(QuizActivity.class.getName(), opens.getComponent().getClassName());
      assertEquals("shapes", opens.getStringExtra("qid"));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void aRunOutsideTheAllowedHoursDefersTheDatePackNotificationAndRecordsIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    TimeZone zone = TimeZone.getDefault();
    // A zone where it is now 12:xx, between 11:00 and 16:00, so notifications wait for 16:00.
    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    int offsetHours = Math.floorMod(12 - utc.get(Calendar.HOUR_OF_DAY) + 11, 24) - 11;
    TimeZone.setDefault(new SimpleTimeZone((int) TimeUnit.HOURS.toMillis(offsetHours), "noon"));
    try {
      // A locked pack that unlocks today, and a notification history that starts now.
      String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
      ReflectionHelpers.setField(CatalogReader.getInstance(app), "catalog", Catalog.fromJson("{\"contentPacks\":["
          + "{\"id\":\"periodic_pack\",\"description\":\"Periodic pack\",\"iconUri\":{\"uri\":\"drawable://christmas_snowflake\"},"
          + "\"tag\":\"stickers\",\"isLocked\":true,\"unlockDates\":[\"" + today + "\"],\"unlockPeriodDuration\":3,\"items\":[]}]}"));
      ReflectionHelpers.setStaticField(NotificationSchedulerPrefs.class, "instance", null);

      // Application.onCreate scheduled the job every 6 hours; its alarm starts the service.
      ShadowAlarmManager.ScheduledAlarm jobAlarm = alarmFor(app, PeriodicTaskService.class);
      assertNotNull(jobAlarm);
      assertEquals(TimeUnit.HOURS.toMillis(6), jobAlarm.getIntervalMs());
      ServiceController<PeriodicTaskService> service = Robolectric.buildService(PeriodicTaskService.class,
          shadowOf(jobAlarm.operation).getSavedIntent()).create().startCommand(0, 1);
      // The tasks run on their own thread, and the job stops its service when they are done.
      long deadline = System.currentTimeMillis() + 60000;
      while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
        Thread.sleep(50);
      }
      assertTrue(shadowOf(service.get()).isStoppedBySelf());

      NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      assertEquals(0, shadowOf(notificationManager).size());
      ShadowAlarmManager.ScheduledAlarm notificationAlarm = alarmFor(app, PhotosuiteNotificationManagerAlarmReceiver.class);
      assertNotNull(notificationAlarm);
      Calendar at = Calendar.getInstance();
      at.setTimeInMillis(notificationAlarm.triggerAtTime);
      assertEquals(16, at.get(Calendar.HOUR_OF_DAY));
      // The history holds the first-run entry and the date pack at the time it will be shown.
      List<NotificationSchedulerPrefs.RequestedNotification> history = NotificationSchedulerPrefs.getInstance(app).getNotifications();
      assertEquals(2, history.size());
      assertEquals(NotificationType.get("DATE_CONTENT_PACK"), history.get(1).getType());
      assertEquals(notificationAlarm.triggerAtTime, history.get(1).getTime());

      // At 16:00 the alarm posts it.
      notificationAlarm.operation.send();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, shadowOf(notificationManager).size());
      assertEquals("Periodic pack", shadowOf(shadowOf(notificationManager).getAllNotifications().get(0)).getContentTitle());
    } finally {
      TimeZone.setDefault(zone);
    }
  }
}
