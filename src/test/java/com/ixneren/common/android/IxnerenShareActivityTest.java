/*
 * Checks the share-picker activity. It takes the share intent in extra "a" and a package list in
 * extra "b", and shows one grid cell per installed image target. On a tap it starts the share
 * aimed at that target, finishes with RESULT_OK, and returns the chosen component. The dismiss
 * test finishes with RESULT_CANCELED and starts nothing.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixneren.library.common.res.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IxnerenShareActivityTest {

  @Test
  public void tappedTargetGetsTheShareAndComesBackAsResult() throws Exception {
    // Reuses ShareDialogTest's helper to register two image-receiving activities in the shadow
    // package manager.
    ShareDialogTest.installShareTarget("org.example.notes", "org.example.notes.ShareActivity", "Notes");
    ShareDialogTest.installShareTarget("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
    ArrayList<Uri> uris = new ArrayList<>();
    uris.add(Uri.parse("content://com.ixneren.slideshow.provider/a.jpg"));
    uris.add(Uri.parse("content://com.ixneren.slideshow.provider/b.jpg"));
    // Two URIs, so the built intent uses ACTION_SEND_MULTIPLE, as asserted below.
    Intent share = AndroidUtil.createShareImagesIntent(RuntimeEnvironment.getApplication(), uris, "look");
    Intent start = new Intent(RuntimeEnvironment.getApplication(), IxnerenShareActivity.class)
        .putExtra("a", share)
        .putExtra("b", new String[] {"com.whatsapp"});

    IxnerenShareActivity activity = Robolectric.buildActivity(IxnerenShareActivity.class, start).setup().get();
    // The grid is the first child of the container view.
    GridView grid = (GridView) ((ViewGroup) activity.findViewById(R.id.grid_container)).getChildAt(0);
    // Two installed targets give two cells.
    assertEquals(2, grid.getAdapter().getCount());
    // Position 0 holds the package named in extra "b", which is listed first, so this tap picks
    // it.
    grid.performItemClick(null, 0, 0);

    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"), sent.getComponent());
    assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
    // The URI list reaches the target unchanged and in order.
    assertEquals(uris, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The result intent names the chosen component, so the caller learns where the share went.
    assertEquals(sent.getComponent(), shadowOf(activity).getResultIntent().getComponent());
  }

  @Test
  public void dismissClosesWithoutSharing() {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), IxnerenShareActivity.class)
        .putExtra("a", new Intent(Intent.ACTION_SEND).setType("image/*"));
    IxnerenShareActivity activity = Robolectric.buildActivity(IxnerenShareActivity.class, start).setup().get();
    activity.findViewById(R.id.dismiss).performClick();
    assertTrue(activity.isFinishing());
    assertSame(null, shadowOf(activity).getNextStartedActivity());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }
}
