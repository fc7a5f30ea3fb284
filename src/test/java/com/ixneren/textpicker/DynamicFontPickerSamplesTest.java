/*
 * Starts a local server once for the class, then opens the font picker and waits for the first
 * row's sample ImageView to receive a bitmap. The test checks that the bitmap has the served
 * image's aspect ratio.
 */
package com.ixneren.textpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixneren.localserver.LocalServer;
import com.ixneren.text_picker_lib.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicFontPickerSamplesTest {

  @BeforeClass
  public static void startServer() throws Exception {
    // This runs once, before any test in the class, so the server is already up when the activity
    // requests its sample images.
    LocalServer.start();
  }

  @Test
  public void rowsShowTheServedSampleImages() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    DynamicFontPickerActivity activity = Robolectric.buildActivity(DynamicFontPickerActivity.class,
        new DynamicFontPickerActivity.IntentBuilder(context).build()).setup().get();
    RecyclerView list = activity.findViewById(R.id.font_list);
    // Measuring and laying out by hand at 480 x 800 makes the RecyclerView create its rows, so
    // getChildAt(0) is not null.
    list.measure(480, 800);
    list.layout(0, 0, 480, 800);
    ImageView sample = list.getChildAt(0).findViewById(R.id.font_sample);
    // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time so the
    // image load can deliver its bitmap. The loop stops as soon as a BitmapDrawable is set.
    for (int i = 0; i < 100 && !(sample.getDrawable() instanceof BitmapDrawable); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }

    // sample_fonts/latin/<Family_Name>.png of the local server: 480 x 96
    assertTrue(sample.getDrawable() instanceof BitmapDrawable);
    // 480 / 96 = 5, checked within 0.01. A uniformly scaled decode keeps this ratio.
    assertEquals(5f, (float) sample.getDrawable().getIntrinsicWidth() / sample.getDrawable().getIntrinsicHeight(), 0.01f);
  }
}
