/*
 * Checks the cleanup of stored slideshows, with each test starting from no documents. The first
 * test finds the alarm the app set for the cleanup service among Robolectric's scheduled alarms.
 * It starts the service with that alarm's intent, waits for the service to stop itself, and
 * expects the deleted slideshow's folder to be gone. The second calls the cleanup directly on
 * three slideshows: one kept, one deleted and one unreadable. Only the kept one may remain, and
 * its removed thumbnail must be made again.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CleanUpJobServiceTest {

  @Before
  public void setUp() {
    // Removes documents left by other tests, so the counts below start from zero.
    SlideshowTestDocs.deleteAll(RuntimeEnvironment.getApplication());
  }

  @Test
  public void theDailyJobTheAppSchedulesPurgesTheDeletedSlideshows() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Created as user generated and then moved to the deleted type, which is the type the cleanup
    // purges.
    String deleted = Files.changeSlideshowType(context,
        SlideshowTestDocs.createDocument(context, Files.SlideshowType.USER_GENERATED), Files.SlideshowType.DELETED);
    Intent job = null;
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
      Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
      // If several alarms target the service, the last one found is used.
      if (intent != null && intent.getComponent() != null && CleanUpJobService.class.getName().equals(intent.getComponent().getClassName())) {
        job = intent;
      }
    }

    CleanUpJobService service = Robolectric.buildService(CleanUpJobService.class, job).create().startCommand(0, 1).get();
    // Waits up to about 10 s (200 rounds of 50 ms), since the service does its work off the main
    // thread and stops itself when done.
    for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(new File(Files.getSlideshowDir(context, deleted)).exists());
  }

  @Test
  public void cleanUpPurgesDeletedAndBrokenSlideshowsAndKeepsTheRest() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String kept = SlideshowTestDocs.createDocument(context, Files.SlideshowType.USER_GENERATED);
    String deleted = Files.changeSlideshowType(context,
        SlideshowTestDocs.createDocument(context, Files.SlideshowType.USER_GENERATED), Files.SlideshowType.DELETED);
    String broken = SlideshowTestDocs.createDocument(context, Files.SlideshowType.USER_GENERATED);
    // Deleting the thumbnail checks that cleanup makes it again instead of dropping the document.
    new File(Files.getThumbPath(context, kept)).delete();
    // Neither the document nor its backup can be read any more.
    for (String name : new String[] {"def", "def.1"}) {
      // Both the document file and its backup are overwritten, so the loader has nothing readable
      // to fall back on.
      try (FileWriter out = new FileWriter(new File(Files.getSlideshowDir(context, broken), name))) {
        out.write("{ not a slideshow");
      }
    }

    CleanUpJobService.cleanUpFiles(context);

    List<String> all = Files.listSlideshows(context, null);
    // Of the three documents, only the kept one is left.
    assertEquals(1, all.size());
    assertEquals(kept, all.get(0));
    assertFalse(new File(Files.getSlideshowDir(context, deleted)).exists());
    assertFalse(new File(Files.getSlideshowDir(context, broken)).exists());
    // The missing thumbnail is made again.
    assertTrue(Files.hasThumb(context, kept));
  }
}
