package com.ixneren.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.android.providers.media.MediaStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaStore;

@RunWith(RobolectricTestRunner.class)
// The parts run without the app's own Application, which starts jobs they don't need.
@Config(application = android.app.Application.class)
public class FaceDatabaseTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Runs the main looper until done, for up to 30 s of real time (the sandbox's clock and sleep
   * are simulated, so the wait is a latch's).
   */
  private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
    for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      new java.util.concurrent.CountDownLatch(1).await(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void buildsTheDatabaseOfTheMediaStorePhotosAndAnswersFromIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    File photo = new File(folder.getRoot(), "IMG_1.jpg");
    Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.YELLOW);
    FileOutputStream out = new FileOutputStream(photo);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    out.close();
    // Robolectric makes no thumbnails; it hands out the one it is given.
    ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createScaledBitmap(bitmap, 160, 120, true));
    MediaStoreStandIn.register(app, folder.getRoot());

    assertTrue(FaceDatabase.initExistence(app));
    FaceDatabase.scheduleBuild(app);
    // The job stand-in starts the service through an alarm.
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    waitFor(() -> alarms.peekNextScheduledAlarm() != null);
    Intent serviceIntent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals(CreateFaceDbService.class.getName(), serviceIntent.getComponent().getClassName());
    Robolectric.buildService(CreateFaceDbService.class, serviceIntent).create().startCommand(0, 1);

    FaceDatabase db = FaceDatabase.getInstance();
    waitFor(db::hasData);
    // The detector stand-in finds no faces: the photo is known to have none, another path unknown.
    assertFalse(db.getCachedResult(photo.getPath()));
    assertNull(db.getCachedResult(new File(folder.getRoot(), "IMG_2.jpg").getPath()));
  }
}
