package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.ixneren.photosuite.editor.providers.CleanUpProviderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CleanUpIntentServiceTest {

  private static File makeFile(File dir, String name, long ageMs) throws Exception {
    dir.mkdirs();
    File file = new File(dir, name);
    file.createNewFile();
    file.setLastModified(System.currentTimeMillis() - ageMs);
    return file;
  }

  @Test
  public void cleanUpRemovesInvalidDocumentsAndStaleFiles() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // As at a process's start: tests run before in this JVM reset QuizManager's instance, which left
    // their cleanup task behind, and running it would register another while the list is read.
    CleanUpProviderFactory.getCleanUpTasks().clear();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    File filesDir = app.getExternalFilesDir(null);
    long twoHours = 2 * 60 * 60 * 1000L;

    // an empty def2 and no backup: the document does not load
    File unloadableDoc = new File(Files.getDocumentDir(app, "broken"));
    makeFile(unloadableDoc, "def2", 0);
    File oldZip = makeFile(filesDir, "old.zip", twoHours);
    File newZip = makeFile(filesDir, "new.zip", 0);
    File oldTmp = makeFile(new File(filesDir, "tmp/plugin"), "undo.bin", twoHours);
    File oldCamera = makeFile(filesDir, "camera_170101_000000.jpg", twoHours);
    File newCamera = makeFile(filesDir, "camera_170102_000000.jpg", 0);

    CleanUpIntentService.cleanUp(app);

    assertFalse(unloadableDoc.exists());
    assertFalse(oldZip.exists());
    assertTrue(newZip.exists());
    assertFalse(oldTmp.exists());
    assertFalse(oldCamera.exists());
    assertTrue(newCamera.exists());
  }
}
