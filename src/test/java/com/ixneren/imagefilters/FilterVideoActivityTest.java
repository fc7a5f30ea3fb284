/*
 * Launches FilterVideoActivity on a one-second test clip made by ffmpeg, selects the icon at index
 * 1 and presses the done button. It then checks that the activity returns RESULT_OK with the
 * filter name B_W readable from its result intent.
 */
package com.ixneren.imagefilters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.ixneren.common.android.HorizontalIconListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilterVideoActivityTest {

  @Test
  public void chosenFilterNameComesBack() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File video = new File(context.getFilesDir(), "clip.mp4");
    // A 160x120, 10 fps, one-second test pattern in yuv420p gives a short MP4 that the activity
    // can open; ffmpeg is run from an absolute path.
    Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi",
        "-i", "testsrc=size=160x120:rate=10:duration=1", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
    assertEquals(0, ffmpeg.waitFor());

    FilterVideoActivity.IntentBuilder builder = new FilterVideoActivity.IntentBuilder(context);
    // The first crop argument, 4/3, equals the clip's 160/120 aspect.
    builder.setCropInfo(4f / 3f, 0f, 1f, 0.5f, 0.5f);
    // 1000 ms matches the clip's one-second length.
    builder.setDurationMs(1000);
    Intent intent = builder.setVideoPath(video.getAbsolutePath());
    // visible() attaches the window so the views are laid out and can take clicks.
    FilterVideoActivity activity = Robolectric.buildActivity(FilterVideoActivity.class, intent).setup().visible().get();
    shadowOf(Looper.getMainLooper()).idle();

    // The second icon is black and white; then the done button.
    HorizontalIconListView iconList = activity.findViewById(R.id.a);
    ReflectionHelpers.callInstanceMethod(iconList, "handleIconTap", ReflectionHelpers.ClassParameter.from(int.class, 1));
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The result is read right after this click, so the activity must set it synchronously.
    content.getChildAt(content.getChildCount() - 1).performClick();

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("B_W", FilterVideoActivity.getFilterNameFromIntent(shadowOf(activity).getResultIntent()));
  }
}
