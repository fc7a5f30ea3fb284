/*
 * Robolectric tests for the come-back alarm. They check that app start registers a repeating alarm
 * whose broadcast posts one notification and nothing on a second delivery, and that a boot
 * broadcast schedules the alarm again after it has been cancelled. Both tests find the alarm
 * through comeBackAlarm, which matches the action on each alarm's saved intent.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GlobalBroadcastReceiverTest {

  /**
   * Returns the first scheduled alarm whose PendingIntent saved an intent with the action package
   * name plus ".ALARM", or null if none matches; alarms without an operation are skipped.
   */
  private static ShadowAlarmManager.ScheduledAlarm comeBackAlarm(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
      Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
      if (intent != null && (context.getPackageName() + ".ALARM").equals(intent.getAction())) {
        return alarm;
      }
    }
    return null;
  }

  @Test
  public void appStartSchedulesTheComeBackAlarmWhichNotifiesOnceADay() {
    Context context = RuntimeEnvironment.getApplication();
    // Application.onCreate scheduled it: first in 5 minutes, then every 4 hours.
    ShadowAlarmManager.ScheduledAlarm alarm = comeBackAlarm(context);
    assertNotNull(alarm);
    // 4 × 60 × 60 × 1000 gives a repeat interval of 14,400,000 ms.
    assertEquals(4 * 60 * 60 * 1000L, alarm.getIntervalMs());
    Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(context.getPackageName() + ".ALARM", alarmIntent.getAction());

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    int before = shadowOf(notificationManager).size();
    new GlobalBroadcastReceiver().onReceive(context, alarmIntent);
    assertEquals(before + 1, shadowOf(notificationManager).size());
    // The next alarm of the same day posts nothing more.
    notificationManager.cancelAll();
    new GlobalBroadcastReceiver().onReceive(context, alarmIntent);
    assertEquals(0, shadowOf(notificationManager).size());
  }

  @Test
  public void bootSchedulesTheAlarmAgain() {
    Context context = RuntimeEnvironment.getApplication();
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Cancelling with the same PendingIntent removes the alarm, so the later non-null lookup shows
    // that the boot broadcast rebuilt it.
    alarmManager.cancel(comeBackAlarm(context).operation);
    assertEquals(null, comeBackAlarm(context));

    new GlobalBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

    assertNotNull(comeBackAlarm(context));
  }
}
