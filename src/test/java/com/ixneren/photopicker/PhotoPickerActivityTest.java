/*
 * Robolectric tests that drive PhotoPickerActivity end to end through its IntentBuilder and read
 * back the "images" list it returns. The gallery test writes two JPEGs into separate folders and
 * registers that folder with MediaStoreStandIn before the activity is built. It then checks the
 * listed order and section names, selects both photos and finishes. The search test starts
 * LocalServer, runs one query with no match and one that matches, then picks the first hit and
 * expects a non-empty downloaded file back. Results arrive later than the calls that start them,
 * so each step polls with waitFor before asserting.
 */
package com.ixneren.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.media.MediaStoreStandIn;
import com.ixneren.localserver.LocalServer;
import com.ixneren.photopicker.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {

  /**
   * Writes a 120x90 solid blue JPEG at quality 90 and returns the file, so tests can compare its
   * absolute path with what the picker reports.
   */
  private static File photo(File dir, String name) throws Exception {
    File file = new File(dir, name);
    // The name may carry a subfolder, such as "Camera/a.jpg", and the parent must exist before the
    // stream opens. That folder name is what the picker later shows as the section name.
    file.getParentFile().mkdirs();
    Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  /**
   * Polls for up to 250 rounds. Each round sleeps 20 ms of real time for background threads and
   * advances the paused main looper by 50 ms, so it covers at most about 5 s real and 12.5 s of
   * looper time. It returns quietly on timeout, so the assertion that follows is what fails.
   */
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
    // The folder is registered before the activity is built, so both photos are already there when
    // the gallery first queries for media.
    MediaStoreStandIn.register(app, dir);

    PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(app);
    builder.setLocalBasePath(new File(app.getFilesDir(), "picked").getAbsolutePath());
    builder.setFacesTabEnabled(false);
    // setup() runs create, start and resume, so the gallery starts loading at this point.
    final PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, builder.build()).setup().get();

    // The gallery tab lists the camera folder first, then the other folders.
    waitFor(activity, () -> activity.getSelectedImage(1) != null);
    // No item has been tapped yet, so getSelectedImage here indexes the listed items; index 0 is
    // the camera folder's photo.
    PhotoPickerMediaInfo first = activity.getSelectedImage(0);
    PhotoPickerMediaInfo second = activity.getSelectedImage(1);
    assertNotNull(second);
    assertEquals("Camera", first.getSectionName());
    assertEquals(camera.getAbsolutePath(), first.getFullMediaUri());
    assertEquals("Trip", second.getSectionName());

    // Taps on both grid cells, as the grid reports them, then Done.
    Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    // The grid callback is called directly with any thumbnail bitmap, as if a cell had been
    // tapped; the same view is passed for both taps.
    activity.onImageSelected(thumbnail, first, activity.getSelectedImagesView());
    activity.onImageSelected(thumbnail, second, activity.getSelectedImagesView());
    // The selection updates later, so the test waits for both picks before finishing.
    waitFor(activity, () -> activity.getSelectedImages().size() == 2);
    activity.finishSelection();
    waitFor(activity, activity::isFinishing);

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    List<String> images = shadowOf(activity).getResultIntent().getStringArrayListExtra("images");
    // The returned paths follow the order of the taps: camera photo first, then the trip photo.
    assertEquals(Arrays.asList(camera.getAbsolutePath(), trip.getAbsolutePath()), images);
  }

  @Test
  public void searchedImagesArePickedAndDownloaded() throws Exception {
    // The server must be running before the search page issues its requests.
    LocalServer.start();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    File picked = new File(app.getFilesDir(), "picked");
    picked.mkdirs();
    PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(app);
    builder.setLocalBasePath(picked.getAbsolutePath());
    builder.setFacesTabEnabled(false);
    // Search is enabled and made the first tab, so the search fragment is the one shown on start.
    builder.enableSearch();
    builder.setInitialTab(PhotoPickerActivity.IntentBuilder.TabName.SEARCH);
    final PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, builder.build()).setup().get();
    // The query field exists only once the search fragment is attached, which happens after setup
    // returns.
    waitFor(activity, () -> activity.findViewById(R.id.search_query) != null);
    EditText query = activity.findViewById(R.id.search_query);

    // Words that no image of the server's index has: the fragment says so.
    query.setText("zebra");
    // Sends the keyboard's search action, the same path a user's Search key takes.
    query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    waitFor(activity, () -> ShadowDialog.getLatestDialog() != null);
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertEquals(activity.getString(R.string.search_no_results), message.getText().toString());
    ShadowDialog.getLatestDialog().dismiss();

    // The page's search URL is answered from the index, best match first.
    query.setText("cat sofa");
    query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    // Waits for at least two results; their order reflects how well each matches "cat sofa".
    waitFor(activity, () -> activity.getSelectedImage(1) != null);
    PhotoPickerMediaInfo first = activity.getSelectedImage(0);
    assertEquals("https://image-search.example/images/cat_sofa.jpg", first.getFullMediaUri());
    assertEquals("https://image-search.example/images/cat_black.jpg", activity.getSelectedImage(1).getFullMediaUri());

    // Picked and Done: the image is downloaded and handed back as a local file.
    activity.onImageSelected(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), first, activity.getSelectedImagesView());
    waitFor(activity, () -> activity.getSelectedImages().size() == 1);
    activity.finishSelection();
    waitFor(activity, activity::isFinishing);
    List<String> images = shadowOf(activity).getResultIntent().getStringArrayListExtra("images");
    assertEquals(1, images.size());
    // A non-zero length shows the image bytes were actually written to the local path, not just an
    // empty file created.
    assertTrue(new File(images.get(0)).length() > 0);
  }
}
