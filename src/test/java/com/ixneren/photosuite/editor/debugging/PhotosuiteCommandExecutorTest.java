/*
 * Robolectric test that PhotosuiteCommandExecutor maps four text commands to their effects. It
 * uses the started service intent or the latest toast as the evidence for each one.
 */
package com.ixneren.photosuite.editor.debugging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixneren.photosuite.editor.CleanUpIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotosuiteCommandExecutorTest {

  @Test
  public void knownCommandsRunTheirActions() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // "run cleanup" must start CleanUpIntentService, seen as the next started service.
    PhotosuiteCommandExecutor.executeCommand(activity, "run cleanup");
    Intent service = shadowOf(activity).getNextStartedService();
    assertEquals(CleanUpIntentService.class.getName(), service.getComponent().getClassName());

    // Without a pack id in double quotes the command only shows a hint toast.
    PhotosuiteCommandExecutor.executeCommand(activity, "reinstall pack");
    assertEquals("Please provide packid in double quotes", ShadowToast.getTextOfLatestToast());

    PhotosuiteCommandExecutor.executeCommand(activity, "reset tips");
    assertEquals("Done", ShadowToast.getTextOfLatestToast());

    PhotosuiteCommandExecutor.executeCommand(activity, "details");
    // Only part of the text is checked, because the rest of the details vary.
    assertTrue(ShadowToast.getTextOfLatestToast().contains("Days installed"));
  }
}
