package com.ixneren.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {

  private static File photo(File dir, String name) throws Exception {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  private static void waitFor(Activity activity, java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  @Test
  public void galleryPhotosArePickedAndReturnedInImages() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    File dir = new File(app.getFilesDir(), "media");
    File camera = photo(dir, "Camera/a.jpg");
    File trip = photo(dir, "Trip/b.jpg");
    MediaStoreStandIn.register(app, dir);

    PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(app);
    builder.setLocalBasePath(new File(app.getFilesDir(), "picked").getAbsolutePath());
    builder.setFacesTabEnabled(false);
    final PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, builder.build()).setup().get();

    // The gallery tab lists the camera folder first, then the other folders.
    waitFor(activity, () -> activity.getSelectedImage(1) != null);
    PhotoPickerMediaInfo first = activity.getSelectedImage(0);
    PhotoPickerMediaInfo second = activity.getSelectedImage(1);
    assertNotNull(second);
    assertEquals("Camera", first.getSectionName());
    assertEquals(camera.getAbsolutePath(), first.getFullMediaUri());
    assertEquals("Trip", second.getSectionName());

    // Taps on both grid cells, as the grid reports them, then Done.
    Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    activity.onImageSelected(thumbnail, first, activity.getSelectedImagesView());
    activity.onImageSelected(thumbnail, second, activity.getSelectedImagesView());
    waitFor(activity, () -> activity.getSelectedImages().size() == 2);
    activity.finishSelection();
    waitFor(activity, activity::isFinishing);

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    List<String> images = shadowOf(activity).getResultIntent().getStringArrayListExtra("images");
    assertEquals(Arrays.asList(camera.getAbsolutePath(), trip.getAbsolutePath()), images);
  }
}
