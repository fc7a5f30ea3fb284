/*
 * Robolectric test that PhotoCollageMakerPromoActivity's movie player actually draws frames and
 * that its share button starts another activity. It renders the player into a bitmap to count
 * painted pixels. It polls until a first frame appears, then waits in real time into the collage
 * scene before counting again.
 */
package com.ixneren.photosuite.drawer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.photosuite.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes view.draw paint real pixels; otherwise the bitmap could stay empty
 * and the count would be zero.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCollageMakerPromoActivityTest {

  /**
   * Draws the view into a fresh ARGB bitmap and samples every 4th pixel in both directions,
   * counting those that are not fully transparent black. For example, a 400x300 view gives 100x75,
   * or 7500, sample points. It needs a laid-out view, since a zero width or height fails in
   * createBitmap.
   */
  private static int countDrawnPixels(MoviePlayerView view) {
    Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(frame));
    int drawn = 0;
    for (int y = 0; y < frame.getHeight(); y += 4) {
      for (int x = 0; x < frame.getWidth(); x += 4) {
        if (frame.getPixel(x, y) != 0) {
          drawn++;
        }
      }
    }
    return drawn;
  }

  @Test
  public void movieRendersCollagesAndButtonOpensStore() throws Exception {
    PhotoCollageMakerPromoActivity activity = Robolectric.buildActivity(PhotoCollageMakerPromoActivity.class).setup().get();
    MoviePlayerView player = activity.findViewById(R.id.promo_movie_player);
    // The camera photos load in the background; the script is built once they are in.
    for (int i = 0; i < 100 && countDrawnPixels(player) == 0; i++) {
      // The real sleep gives the background photo loading time, and the looper idle delivers its
      // results.
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The first collage scene runs from 2.8 s to 5.8 s of the movie.
    Thread.sleep(3500);
    // More than 100 sampled pixels must be painted, well above a stray pixel or two.
    assertTrue(countDrawnPixels(player) > 100);

    activity.findViewById(R.id.promo_share_button).performClick();
    // Only checks that some activity was started; the intent itself is not inspected.
    assertNotNull(shadowOf(activity).getNextStartedActivity());
  }
}
