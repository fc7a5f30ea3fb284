/*
 * Renders a two-hole collage of two solid-colour photos under Robolectric's native graphics and
 * checks the result pixel by pixel. makeImage writes each photo as a PNG into the cache directory,
 * and the collage places the photos in its holes in the order they are added. renderCollage then
 * draws them at the requested size and reports progress to a list.
 */
package com.ixneren.common.android.collagemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixneren.common.android.collagemaker.model.Background;
import com.ixneren.common.android.collagemaker.model.Collage;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.slideshow.collagemaker.BackgroundShapes;
import com.ixneren.slideshow.collagemaker.Layouts;
import com.ixneren.slideshow.collagemaker.Textures;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// The parts run without the app's own Application, which starts jobs they don't need.
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageRendererTest {

  /**
   * Writes a 200x300 bitmap filled with one colour to a PNG in the context's cache directory and
   * returns its absolute path, which the Image model takes as its source.
   */
  private String makeImage(Context context, String name, int color) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    File file = new File(context.getCacheDir(), name);
    FileOutputStream out = new FileOutputStream(file);
    // PNG is lossless, so the decoded photo keeps the exact colour that the pixel assertions
    // compare against.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    return file.getAbsolutePath();
  }

  @Test
  public void rendersPhotosIntoTheHolesOfTheLayout() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Collage collage = new Collage("rect_2_h");
    collage.setBackground(new Background("rect2", Color.GREEN));
    collage.addImageInHole(new Image(0, makeImage(context, "red.png", Color.RED), null, 0.5f, 0.5f, 0f, false, 0f, 0));
    collage.addImageInHole(new Image(0, makeImage(context, "blue.png", Color.BLUE), null, 0.5f, 0.5f, 0f, false, 0f, 0));
    final List<Integer> progress = new ArrayList<>();

    // The progress callback appends each reported value to the list, which is checked for 100 at
    // the end.
    Bitmap bitmap = new CollageRenderer().renderCollage(context, collage, 300, Color.WHITE, context.getCacheDir().getPath(),
        new Layouts(), new BackgroundShapes(), null, new Textures(), null, progress::add);

    assertEquals(300, bitmap.getWidth());
    assertEquals(300, bitmap.getHeight());
    // rect_2_h: the first hole fills the left half, the second the right half.
    assertEquals(Color.RED, bitmap.getPixel(75, 150));
    assertEquals(Color.BLUE, bitmap.getPixel(225, 150));
    // The test requires only that 100 is reached; intermediate values and how many there are go
    // unchecked.
    assertTrue(progress.contains(100));
  }
}
