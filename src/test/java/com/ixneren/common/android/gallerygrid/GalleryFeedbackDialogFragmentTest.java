/*
 * Drives the feedback dialog from empty input to a sent email. The fragment is shown in an
 * AppCompat activity, and its positive button must start out disabled. Typing text and pressing
 * the button must start a chooser that wraps an ACTION_SENDTO email, and the onDone callback must
 * have run.
 */
package com.ixneren.common.android.gallerygrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.android.common.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The parts run without the app's own Application, which starts jobs they don't need.
@Config(application = android.app.Application.class)
public class GalleryFeedbackDialogFragmentTest {

  @Test
  public void sendsTheFeedbackByEmail() {
    ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
    // The theme is set before setup creates the activity, because AppCompat dialogs need an
    // AppCompat theme when they are inflated.
    controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
    AppCompatActivity activity = controller.setup().get();
    // A one-element array lets the lambda set the flag, since captured locals must be effectively
    // final.
    final boolean[] done = new boolean[1];
    GalleryFeedbackDialogFragment fragment = new GalleryFeedbackDialogFragment();
    fragment.setOnDone(() -> done[0] = true);
    fragment.show(activity.getSupportFragmentManager(), null);
    // Showing a DialogFragment queues a fragment transaction, so the main looper is drained before
    // the dialog is read.
    shadowOf(Looper.getMainLooper()).idle();

    AlertDialog dialog = (AlertDialog) fragment.getDialog();
    // The positive button stays disabled while no text has been entered.
    assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    ((EditText) dialog.findViewById(R.id.feedback_text)).setText("Love the transitions");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // The next started activity is the chooser, and the email intent is carried in its
    // EXTRA_INTENT.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, email.getAction());
    String appName = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
    // The recipient embeds the application label, read here the same way, so the expected address
    // follows whatever label the test app has.
    assertArrayEquals(new String[] {"feedback+" + appName + "@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    // Only the end of the body is checked: the typed text must follow a blank line after whatever
    // the fragment writes before it.
    assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nLove the transitions"));
    assertTrue(done[0]);
  }
}
