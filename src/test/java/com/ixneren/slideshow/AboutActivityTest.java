/*
 * Checks the about screen's version text and its hidden trigger. Six clicks on the version
 * schedule nothing, and the seventh schedules an alarm that starts the periodic task service.
 * immediatePeriodicRun finds that alarm among Robolectric's scheduled alarms by the target class
 * and the tag extra, and returns null when there is none.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.photosuite.jobs.PeriodicTaskService;
import com.ixneren.slideshow.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

  /** The one-shot run of the periodic tasks that the seven taps ask for, if scheduled. */
  private static Intent immediatePeriodicRun(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
      // Alarms without a pending intent, or whose intent names no component, are skipped instead
      // of being dereferenced.
      Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
      if (intent != null && intent.getComponent() != null
          && PeriodicTaskService.class.getName().equals(intent.getComponent().getClassName())
          && "debug-periodic-task-service".equals(intent.getStringExtra("tag"))) {
        return intent;
      }
    }
    return null;
  }

  @Test
  public void showsTheVersionAndSevenTapsRunThePeriodicTasksAtOnce() {
    AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    TextView version = activity.findViewById(R.id.m);
    assertEquals("Version " + AndroidUtil.getVersionName(activity), version.getText().toString());

    for (int i = 0; i < 6; i++) {
      version.performClick();
    }
    // Six clicks is one short of the trigger, so no such alarm may exist yet.
    assertNull(immediatePeriodicRun(activity));

    version.performClick();
    Intent run = immediatePeriodicRun(activity);
    assertNotNull(run);
    // The flag is read from the bundle that the service intent stores under the extras key.
    assertTrue(run.getBundleExtra("extras").getBoolean("ekii"));
  }
}
