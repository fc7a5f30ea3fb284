/*
 * Tests the bottom-sheet share dialog. A package-visible helper, also used by the share activity
 * test, registers activities that accept single and multiple image shares as installed apps would.
 * A dialog is then created over an activity for one photo, and its grid is checked for order and
 * for what a tap sends.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ixneren.android.common.lib.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

  /** Registers an activity that takes shared images, as an installed app would. */
  static void installShareTarget(String packageName, String className, String label) throws Exception {
    // Registers on the application's package manager shadow, so the targets persist for the rest
    // of the test.
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName component = new ComponentName(packageName, className);
    // addActivityIfNotPresent returns the ActivityInfo, whose nonLocalizedLabel is the name shown
    // in the grid cell.
    pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
    // One filter per send action, so each target matches one image or many.
    for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
      IntentFilter filter = new IntentFilter(action);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // addDataType throws MalformedMimeTypeException on a bad type, which is why the helper
      // declares throws Exception.
      filter.addDataType("image/*");
      pm.addIntentFilterForActivity(component, filter);
    }
  }

  @Test
  public void gridListsTargetsPreferredFirstAndSharesToTheTappedOne() throws Exception {
    installShareTarget("org.example.notes", "org.example.notes.ShareActivity", "Notes");
    installShareTarget("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
    // A plain started activity hosts the dialog and records the activities it starts.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ArrayList<Uri> uris = new ArrayList<>();
    uris.add(Uri.parse("content://com.ixneren.slideshow.provider/photo.jpg"));

    ShareDialog dialog = ShareDialog.create(activity, null, uris, "Share", "look", ShareDialog.MediaType.PHOTO);
    // The dialog is already showing when create returns.
    assertTrue(dialog.isShowing());
    GridView grid = (GridView) ((ViewGroup) dialog.findViewById(R.id.bottom_sheet_footer)).getChildAt(0);
    // Both installed targets appear.
    assertEquals(2, grid.getAdapter().getCount());
    TextView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.share_action_label);
    // The package registered second is listed first, so the order follows preference rather than
    // registration.
    assertEquals("WhatsApp", first.getText().toString());

    // Position 1 is the other target.
    grid.performItemClick(null, 1, 0);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(new ComponentName("org.example.notes", "org.example.notes.ShareActivity"), sent.getComponent());
    // A single URI gives ACTION_SEND, with the URI as EXTRA_STREAM.
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(uris.get(0), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("look", sent.getStringExtra(Intent.EXTRA_TEXT));
    // The dialog closes itself after the tap.
    assertFalse(dialog.isShowing());
  }
}
