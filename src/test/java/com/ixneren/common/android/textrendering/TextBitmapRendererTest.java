/*
 * Renders two red lines of text with a blue stroke and checks the output by counting pixels of an
 * exact colour. count scans every pixel, tallying the matches and tracking the leftmost and
 * rightmost matching columns. The test uses these results to check the fill, the stroke and the
 * centring, and to compare a partial letter-by-letter render with the full one.
 */
package com.ixneren.common.android.textrendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextBitmapRendererTest {

  /** Counts the pixels of one colour, and writes the outermost columns holding it to bounds. */
  private static int count(Bitmap bitmap, int color, int[] bounds) {
    int n = 0;
    // bounds start at width and -1, so when nothing matches they stay there, an empty range.
    bounds[0] = bitmap.getWidth();
    bounds[1] = -1;
    for (int y = 0; y < bitmap.getHeight(); y++) {
      for (int x = 0; x < bitmap.getWidth(); x++) {
        // Only exact matches count, so blended edge pixels count for neither colour.
        if (bitmap.getPixel(x, y) == color) {
          n++;
          bounds[0] = Math.min(bounds[0], x);
          bounds[1] = Math.max(bounds[1], x);
        }
      }
    }
    return n;
  }

  @Test
  public void rendersCentredFittedTextAndTypesItLetterByLetter() {
    TextSpec spec = new TextSpec();
    spec.setText("Hello\nWorld");
    spec.setTextColor(Color.RED);
    spec.setStrokeColor(Color.BLUE);
    spec.setRelativeStrokeWidth(0.05f);
    spec.setTextAlign(1);
    TextBitmapRenderer renderer = new TextBitmapRenderer(spec);

    // The width is fixed at 400, but the height is left to the renderer, so only a lower bound is
    // asserted on it.
    Bitmap full = renderer.renderBitmapWithWidth(RuntimeEnvironment.getApplication(), 400);
    assertEquals(400, full.getWidth());
    assertTrue(full.getHeight() > 20);
    int[] bounds = new int[2];
    // bounds now hold the outermost red columns, where 399 is the last column; the centring check
    // passes when the two margins differ by less than 40 px.
    int red = count(full, Color.RED, bounds);
    assertTrue(red > 100);
    assertTrue(count(full, Color.BLUE, new int[2]) > 0);
    // centred: as much room on the left as on the right
    assertTrue(Math.abs(bounds[0] - (399 - bounds[1])) < 40);

    // The first 3 letters of a line are drawn, then a cursor.
    Bitmap typed = renderer.renderBitmap(400, full.getHeight(), 3);
    // count reuses bounds, overwriting the columns found in the full render.
    int typedRed = count(typed, Color.RED, bounds);
    // The partial render must contain some red but less than the full text.
    assertTrue(typedRed > 0 && typedRed < red);
  }
}
