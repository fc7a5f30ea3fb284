/*
 * Checks the credits screen. Its web view must be loaded with HTML holding the credits heading,
 * and seven clicks on a tap target open a command dialog. The test types the "details" command
 * into the dialog's field and presses the positive button. It then idles the looper and expects a
 * toast that starts with the install facts.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixneren.slideshow.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreditsActivityTest {

  @Test
  public void showsTheCreditsAndSevenTapsOpenTheCommandDialog() {
    CreditsActivity activity = Robolectric.buildActivity(CreditsActivity.class).setup().get();
    WebView credits = activity.findViewById(R.id.credits_web_view);
    // Robolectric's web view records the data last loaded, so the HTML given to it can be read
    // back.
    assertTrue(shadowOf(credits).getLastLoadData().data.contains("<h2>Credits</h2>"));

    // Seven clicks open the dialog, which must then be the latest one shown.
    for (int i = 0; i < 7; i++) {
      activity.findViewById(com.ixneren.photosuite.lib.R.id.command_tap_target).performClick();
    }
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("What is your quest?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

    // The typed command runs: "details" shows the install facts.
    EditText input = findEditText(dialog.getWindow().getDecorView());
    input.setText("details");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The command's toast is posted, so the looper runs before the toast's text is read.
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Some interesting facts"));
  }

  /**
   * Depth-first search that returns the first EditText in the tree, or null when there is none;
   * the dialog's field is reached through its decor view.
   */
  private static EditText findEditText(android.view.View v) {
    if (v instanceof EditText) {
      return (EditText) v;
    }
    if (v instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        EditText found = findEditText(((android.view.ViewGroup) v).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
