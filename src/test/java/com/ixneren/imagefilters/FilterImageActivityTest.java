/*
 * Runs image filters with Robolectric's native graphics, so real pixels are computed. The first
 * test launches FilterImageActivity on a JPEG, picks the NEGATIVE filter and taps the done button.
 * It then checks the result intent and the JPEG written to the output path. The second test
 * applies every FilterName through ImageFilterFactory to a solid colour and checks that each one
 * changes pixels the way its name says. solid and sameAll make and sample the 64x64 test bitmaps.
 */
package com.ixneren.imagefilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.imagefilters.ImageFilterFactory.FilterName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterImageActivityTest {

  private static Bitmap solid(int color) {
    Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  @Test
  public void chosenFilterIsWrittenAsJpegAndReturned() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File source = new File(context.getFilesDir(), "photo.jpg");
    try (FileOutputStream out = new FileOutputStream(source)) {
      // The blue-heavy rgb(40,120,200) inverts to rgb(215,135,55), which is red-heavy, and the
      // final pixel check relies on that.
      solid(Color.rgb(40, 120, 200)).compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    File output = new File(context.getFilesDir(), "filtered.jpg");

    FilterImageActivity.IntentBuilder builder = new FilterImageActivity.IntentBuilder(context);
    builder.withSourcePath(source.getAbsolutePath());
    Intent intent = builder.withOutputPath(output.getAbsolutePath());
    ActivityController<FilterImageActivity> controller = Robolectric.buildActivity(FilterImageActivity.class, intent).setup();
    FilterImageActivity activity = controller.get();

    // Taps the NEGATIVE icon, then the done button.
    HorizontalIconListView iconList = activity.findViewById(R.id.iconList);
    int negative = -1;
    // Keeps the last icon whose resource id is NEGATIVE's; if none matches, -1 is passed on.
    for (int i = 0; i < iconList.getNumberOfIcons(); i++) {
      if (iconList.getIconProvider(i).getResId() == FilterName.NEGATIVE.getIconResId()) {
        negative = i;
      }
    }
    // Calls handleIconTap by reflection instead of sending a touch event to the list.
    ReflectionHelpers.callInstanceMethod(iconList, "handleIconTap", ReflectionHelpers.ClassParameter.from(int.class, negative));
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The done button is taken to be the content view's last child.
    View fab = content.getChildAt(content.getChildCount() - 1);
    fab.performClick();

    // The saved result arrives asynchronously, so this waits up to 200 rounds of 20 ms, about 4 s,
    // for the activity to finish.
    for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals(output.getAbsolutePath(), result.getStringExtra("b"));
    assertEquals("NEGATIVE", result.getStringExtra("c"));
    // Decodes the written bytes and checks the sniffed MIME type, so the file must really be a
    // JPEG and not just be named as one.
    byte[] jpeg = java.nio.file.Files.readAllBytes(output.toPath());
    BitmapFactory.Options options = new BitmapFactory.Options();
    Bitmap written = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    assertEquals("image/jpeg", options.outMimeType);
    int pixel = written.getPixel(32, 32);
    // The bounds are loose because JPEG compression shifts the exact 215 and 55 values.
    assertTrue(Color.red(pixel) > 180 && Color.blue(pixel) < 90);
  }

  @Test
  public void everyFilterChangesPixelsAsNamed() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // rgb(100,120,140) has three distinct channels, so the ordering checks for SEPIA and GRINNISH
    // can tell a real change from the input.
    int color = Color.rgb(100, 120, 140);
    for (FilterName name : FilterName.values()) {
      Bitmap bitmap = solid(color);
      Bitmap result = ImageFilterFactory.createFilter(name).apply(context, bitmap, null).getBitmap();
      int pixel = result.getPixel(32, 32);
      if (name == FilterName.NONE) {
        assertEquals(color, pixel);
      } else {
        assertFalse(name + " left the photo unchanged", sameAll(result, color));
      }
      if (name == FilterName.NEGATIVE) {
        // Each channel is 255 minus its input: rgb(155,135,115). This holds exactly because this
        // bitmap is never compressed.
        assertEquals(Color.rgb(155, 135, 115), pixel);
      } else if (name == FilterName.SEPIA) {
        assertTrue(Color.red(pixel) > Color.green(pixel) && Color.green(pixel) > Color.blue(pixel));
      } else if (name == FilterName.GRINNISH) {
        // GRINNISH must raise green more than red and blue rise, each measured against its input
        // value of 120, 100 or 140.
        assertTrue(Color.green(pixel) - 120 > Color.red(pixel) - 100);
        assertTrue(Color.green(pixel) - 120 > Color.blue(pixel) - 140);
      }
    }
  }

  private static boolean sameAll(Bitmap bitmap, int color) {
    // Samples every fourth pixel in each direction, 16 × 16 = 256 points on a 64x64 bitmap, and
    // returns false at the first mismatch.
    for (int y = 0; y < bitmap.getHeight(); y += 4) {
      for (int x = 0; x < bitmap.getWidth(); x += 4) {
        if (bitmap.getPixel(x, y) != color) {
          return false;
        }
      }
    }
    return true;
  }
}
