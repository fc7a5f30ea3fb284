/*
 * Drives MainActivity under Robolectric through its gallery, selection action mode, editor back
 * stack, share, rate card, photo picker and help flows. Each test starts from an empty document
 * store, creates documents through SlideshowTestDocs, and starts the activity with start() or an
 * explicit intent. It then idles the main looper so that posted work, such as filling the grid,
 * has run before views are searched. Views are found by walking the decor view tree. The selection
 * action mode is read from MainActivity's private actionMode field by reflection, and its menu
 * items are fired directly.
 */
package com.ixneren.slideshow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;

import com.ixneren.common.android.gallerygrid.ContentGridView;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.slideshow.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Before
  public void setUp() {
    // Documents written by one test would otherwise appear as extra cells in the next, and counts
    // such as the two cells below assume an empty store.
    SlideshowTestDocs.deleteAll(RuntimeEnvironment.getApplication());
  }

  private static MainActivity start() {
    // The package's launch intent starts the activity as the launcher does, without the "did"
    // extra that opens the editor in the back-from-editor test.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    // setup() only brings the activity to resumed; work it posts to the main looper runs only when
    // the looper is idled here.
    shadowOf(getMainLooper()).idle();
    return activity;
  }

  /**
   * Depth-first walk that appends the text of every TextView at or under v, in layout order.
   */
  private static void collectTexts(View v, List<String> texts) {
    if (v instanceof TextView) {
      texts.add(((TextView) v).getText().toString());
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        collectTexts(((ViewGroup) v).getChildAt(i), texts);
      }
    }
  }

  /** The gallery's document cells: long-clickable views holding the selection check. */
  private static void collectDocumentCells(View v, List<View> cells) {
    // Descent stops at the first match, so views inside a cell are never counted as further cells.
    if (v.isLongClickable() && v.findViewById(com.ixneren.android.common.lib.R.id.v) != null) {
      cells.add(v);
      return;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        collectDocumentCells(((ViewGroup) v).getChildAt(i), cells);
      }
    }
  }

  /**
   * The whole window is searched rather than the grid alone, so any long-clickable view holding
   * that id anywhere counts as a cell.
   */
  private static List<View> documentCells(Activity activity) {
    List<View> cells = new ArrayList<>();
    collectDocumentCells(activity.getWindow().getDecorView(), cells);
    return cells;
  }

  @Test
  public void launcherShowsTheGalleryWithItsPhotoSources() {
    MainActivity activity = start();

    List<String> texts = new ArrayList<>();
    collectTexts(activity.getWindow().getDecorView(), texts);
    // The collected texts are the failure message, which shows what was on screen when the label
    // is missing.
    assertTrue(texts.toString(), texts.contains(activity.getString(R.string.gallery_photo_sources)));
    assertTrue(texts.toString(), texts.contains(activity.getString(R.string.photo_source_gallery)));
  }

  @Test
  public void galleryShowsDocumentsAndDeletesTheSelectedOnes() throws Exception {
    String first = SlideshowTestDocs.createDocument(RuntimeEnvironment.getApplication(), Files.SlideshowType.USER_GENERATED);
    String second = SlideshowTestDocs.createDocument(RuntimeEnvironment.getApplication(), Files.SlideshowType.USER_GENERATED);
    MainActivity activity = start();

    List<View> cells = documentCells(activity);
    // Two cells for the two documents, which holds only because setUp emptied the store.
    assertEquals(2, cells.size());

    // The long press starts selection; idling lets the action mode and the fragment's selection
    // state settle before they are read.
    assertTrue(cells.get(0).performLongClick());
    shadowOf(getMainLooper()).idle();
    // The gallery is the android.app fragment tagged "gallery", so it is looked up through the
    // framework fragment manager.
    GalleryFragment gallery = (GalleryFragment) activity.getFragmentManager().findFragmentByTag("gallery");
    assertEquals(1, gallery.getSelectedCount());
    String selected = gallery.getSelectedPaths().get(0);

    // The delete item of the selection action mode that the long press started.
    Field modeField = MainActivity.class.getDeclaredField("actionMode");
    modeField.setAccessible(true);
    ActionMode mode = (ActionMode) modeField.get(activity);
    assertNotNull(mode);
    MenuBuilder menu = (MenuBuilder) mode.getMenu();
    // performItemAction runs the item as if it were tapped, which reaches the action mode's
    // callback without the bar being drawn.
    assertTrue(menu.performItemAction(menu.findItem(R.id.action_delete_selected), 0));
    shadowOf(getMainLooper()).idle();

    // Delete moves the document rather than erasing it. One user document stays, it is the one
    // that was not selected, and the DELETED list holds one.
    List<String> left = Files.listSlideshows(activity, Files.SlideshowType.USER_GENERATED);
    assertEquals(1, left.size());
    assertFalse(left.contains(selected));
    assertTrue(left.contains(first) || left.contains(second));
    assertEquals(1, Files.listSlideshows(activity, Files.SlideshowType.DELETED).size());
    assertEquals(0, gallery.getSelectedCount());
    // The selection is cleared and the grid reloaded, leaving a single cell.
    assertEquals(1, documentCells(activity).size());
  }

  @Test
  public void backFromTheEditorOfTheIntentsDocumentShowsTheGalleryWithItsRows() throws Exception {
    String id = SlideshowTestDocs.createDocument(RuntimeEnvironment.getApplication(), Files.SlideshowType.USER_GENERATED);
    // The "did" extra names the document, so the activity starts on the editor fragment instead of
    // the gallery.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("did", id)).setup().get();
    shadowOf(getMainLooper()).idle();
    assertNotNull(activity.getFragmentManager().findFragmentByTag("editor"));

    // Back: the device's Activity.onBackPressed pops android.app's back stack (Robolectric's finishes).
    assertTrue(activity.getFragmentManager().popBackStackImmediate());
    shadowOf(getMainLooper()).idle();

    assertEquals(1, documentCells(activity).size());
  }

  @Test
  public void galleryShareRendersAgainWhenTheVideoNoLongerMatches() throws Exception {
    String id = SlideshowTestDocs.createDocument(RuntimeEnvironment.getApplication(), Files.SlideshowType.USER_GENERATED);
    // A video rendered before the slideshow changed: the editor's save deleted its config file.
    File video = new File(Files.getVideoPath(RuntimeEnvironment.getApplication(), id));
    // The video's folder may not exist yet in a fresh store, and createNewFile would fail without
    // it.
    video.getParentFile().mkdirs();
    assertTrue(video.createNewFile());
    MainActivity activity = start();

    assertTrue(documentCells(activity).get(0).performLongClick());
    shadowOf(getMainLooper()).idle();
    Field modeField = MainActivity.class.getDeclaredField("actionMode");
    modeField.setAccessible(true);
    // The action mode's menu is read the same way as in the delete test.
    MenuBuilder menu = (MenuBuilder) ((ActionMode) modeField.get(activity)).getMenu();
    assertTrue(menu.performItemAction(menu.findItem(R.id.action_share_selected), 0));
    // The editor is opened to render and share (the render it starts once the looper runs is not awaited).
    activity.getFragmentManager().executePendingTransactions();

    // No share intent is started. The share goes through the editor, opened with the "ssi"
    // argument set to true.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(activity.getFragmentManager().findFragmentByTag("editor").getArguments().getBoolean("ssi"));
  }

  @Test
  public void galleryRateCardAsksHowTheAppIsLiked() throws Exception {
    SlideshowTestDocs.createDocument(RuntimeEnvironment.getApplication(), Files.SlideshowType.USER_GENERATED);
    MainActivity activity = start();
    // The card is the grid's last rows, below the screen: scrolled to as a person does.
    ContentGridView grid = (ContentGridView) ((ViewGroup) activity.findViewById(R.id.grid_container)).getChildAt(0);
    // Scrolling to the last adapter position makes the grid bind its final rows, which are not
    // created while they are off screen.
    grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
    shadowOf(getMainLooper()).idle();

    List<String> texts = new ArrayList<>();
    collectTexts(grid, texts);
    assertTrue(texts.toString(), texts.contains("How do you like Slideshow?"));
  }

  @Test
  public void photoSourceOpensThePickerAndItsPhotosMakeANewDocument() throws Exception {
    MainActivity activity = start();
    // The store starts empty, so exactly one document must exist after the picker returns.
    assertEquals(0, Files.listSlideshows(activity, Files.SlideshowType.USER_GENERATED).size());

    activity.openPhotoPickerForNewDocument(null, PhotoPickerActivity.IntentBuilder.TabName.GALLERY);
    // The storage permission is asked for first; once it is allowed, the picker opens.
    assertEquals(117, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
    // The permission is granted on the application and the callback is delivered by hand, as the
    // system would do; only then is the picker started for a result.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertNotNull(request);
    assertEquals(PhotoPickerActivity.class.getName(), request.intent.getComponent().getClassName());

    ArrayList<String> images = new ArrayList<>();
    images.add(SlideshowTestDocs.writePhoto(activity, "a.jpg", Color.GREEN));
    images.add(SlideshowTestDocs.writePhoto(activity, "b.jpg", Color.YELLOW));
    // The picker's result carries two photo paths under "images". After idling, they must have
    // become one document of two slides with a thumbnail.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", images));
    shadowOf(getMainLooper()).idle();

    List<String> documents = Files.listSlideshows(activity, Files.SlideshowType.USER_GENERATED);
    assertEquals(1, documents.size());
    assertEquals(2, Files.loadSlideshow(activity, documents.get(0)).size());
    assertTrue(Files.hasThumb(activity, documents.get(0)));
  }

  @Test
  public void helpResultOpensTheFaqOrTheSupportMail() {
    MainActivity activity = start();
    // RoboMenuItem carries only the id, which is enough for onOptionsItemSelected to dispatch to
    // help.
    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help)));
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(HelpActivity.class.getName(), request.intent.getComponent().getClassName());

    // 101, the FAQ row's code, makes the activity start a VIEW intent.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("more_actions", 101));
    Intent faq = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, faq.getAction());

    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help)));
    request = shadowOf(activity).getNextStartedActivityForResult();
    // 100, the support row's code, makes it start a chooser instead.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("more_actions", 100));
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
  }
}
