/*
 * Sweeps a background-colored band with a 45 degree right edge across the frame while
 * enteringObject is hidden. Then it reveals enteringObject under a row of color strips turned 45
 * degrees, and each strip ends at its own frame: even strips first, odd strips in the second half.
 * OverlayBitmapProvider draws the band and StripBitmapProvider the strips, each rendering on its
 * first loadBitmap. Sizes are worked out in a frame 1000 wide (soaW) and positions in half-widths
 * of it.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import android.graphics.Point;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class DiagonalTransition extends CustomTransition {
  public static DiagonalTransition instance = new DiagonalTransition();

  private DiagonalTransition() {
    super("diagonal", R.drawable.transition_diagonal);
    setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  @Override
  public int getTransitionDuration(int duration) {
    // Half the slide duration, capped at 1200; in applyTransition it only sets the spacing of the
    // strips' end frames.
    return MathF.minInt(1200, (int) (duration * 0.5f));
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject,
      GlScriptObject enteringObject, int duration, int bgColor, Random r) {

    int start = enteringObject.getStartFrame();
    // Both equal the overlap: the band runs from start for that many frames, and the strips begin
    // when it ends.
    int overlayDuration = getOverlapDuration(duration);
    int enterDuration = getOverlapDuration(duration);

    OverlayBitmapProvider overlayBp =
        new OverlayBitmapProvider(script.getAspectRatio(), bgColor);
    GlScriptObject overlayObj = script.addBitmap(overlayBp, start, overlayDuration);

    // Read before any load, so it comes from computeSize(1000): at 16:9 that is 1563 by 563, a
    // ratio of about 2.776.
    float aspectRatio = overlayBp.getAspectRatio(context);
    float soaW = 1000;
    float soaH = soaW / script.getAspectRatio();

    // The band's width in the 1000-wide frame, about 1561.6 at 16:9, which makes scaleX about
    // 1.56.
    float w = aspectRatio * soaH;
    float w_2 = w / 2;

    overlayObj.setScaleX(w / soaW);

    // Positions are in half-widths. At 16:9 the center runs from about -2.56 to 0.56, which puts
    // the band's right edge at -1 at the start and its left edge at -1 at the end.
    float moveStartX = (w_2 - (w - soaW / 2) - soaW) / (soaW / 2);
    float moveEndX = (w_2 - soaW / 2) / (soaW / 2);
    overlayObj.setPositionRange(moveStartX, 0, moveEndX, 0);

    // As with the keyframes at start and start + overlayDuration - 1, the alpha jumps to 1 at
    // start + overlayDuration instead of fading.
    enteringObject.addAlphaKeyframe(start, 0f);
    enteringObject.addAlphaKeyframe(start + overlayDuration - 1, 0f);
    enteringObject.addAlphaKeyframe(start + overlayDuration, 1f);

    // 62.5 when soaW is 1000. Strips sit patternSize times √2, about 88.4, apart along x, which is
    // patternSize apart across the 45 degree direction; patternStep is about 0.177 half-widths.
    float patternSize = soaW * 0.0625f;

    final int divisor = 16;
    float distanceBetweenPatterns = patternSize * MathF.sqrt(2);
    float patternStep = distanceBetweenPatterns / soaW * 2;
    StripBitmapProvider stripBp = new StripBitmapProvider(script.getAspectRatio(), bgColor);
    // At 16:9, ceil(1562.5 / 88.4) gives 18, and adding two gives 20, which is already even.
    int numberOfPatterns = MathF.ceilAwayFromZero((soaH + soaW) / (distanceBetweenPatterns));

    numberOfPatterns += 2;
    // Keeps the count even, so it splits into equal halves of even and odd strips.
    if (numberOfPatterns % 2 != 0) {
      numberOfPatterns++;
    }

    int transitionDuration = getTransitionDuration(duration);

    // At least 30 per strip: with duration 2000 the transition is 1000, and 20 strips give 50.
    int patternInterval =
        Math.max(30, transitionDuration / (int) (numberOfPatterns));

    // The row starts n/2 steps left of 0: -1.768 for 20 strips, with the last strip at about 1.59.
    float startPosition = 0 - (numberOfPatterns / 2 * patternStep);
    // Every strip starts when the band ends. With 20 strips and an interval of 50, strip 2 lasts
    // 50, strip 1 lasts 500, and strip 19 lasts 950.
    for (int i = 0; i < numberOfPatterns; i++) {
      // even strips leave first, odd strips after the second half of the intervals
      GlScriptObject stripObj = script.addBitmap(stripBp, start + enterDuration,
          (i % 2 == 0 ? (i / 2) * patternInterval : (numberOfPatterns / 2 + i / 2)
              * patternInterval));

      // A sixteenth of the frame width, matching StripBitmapProvider's w / 16, turned 45 degrees.
      stripObj.setScaleX(1f / divisor);
      stripObj.setRotationZ(45f);
      stripObj.setPosition(startPosition, 0);
      startPosition += patternStep;
    }
  }

  @Override
  public int getOverlapDuration(int duration) {
    // A quarter of the slide duration, capped at 800: 2000 gives 500.
    return MathF.minInt(800, (int) (duration * 0.25f));
  }

  static class OverlayBitmapProvider extends BitmapProvider {
    private float aspectRatio;
    private Bitmap bitmap;
    private int color;

    OverlayBitmapProvider(float aspectRatio, int color) {
      this.aspectRatio = aspectRatio;
      this.color = color;
    }

    /**
     * Rendered at most 640 wide before the diagonal is added: at 16:9 that gives 640 + 360 = 1000
     * by 360.
     */
    private Bitmap renderBitmap(int w) {
      Point sz = computeSize(Math.min(640, w));
      w = sz.x;
      int h = sz.y;

      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      Path path = new Path();
      path.moveTo(0, 0);
      path.lineTo(w, 0);
      // The right edge runs from (w, 0) to (w - h, h), a 45 degree slope because both legs are h.
      // computeSize added h to the width, so the part left of it still holds a full frame-wide
      // rectangle.
      path.lineTo(w - h, h);
      path.lineTo(0, h);
      path.close();

      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(color);

      canvas.drawPath(path, paint);

      return bitmap;

    }

    private Point computeSize(int w) {
      int h = MathF.ceilAwayFromZero(w / aspectRatio);

      return new Point((int) (w + h), h);
    }

    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }

    @Override
    public String getKey() {
      return "diagonal:overlay:" + color;
    }

    @Override
    public float getAspectRatio(Context context) {
      if (bitmap != null) {
        return bitmap.getWidth() / (float) bitmap.getHeight();
      }
      Point sz = computeSize(1000);
      return sz.x / (float) sz.y;
    }

    @Override
    public boolean isLoaded() {
      return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int requestedWidth, int requestedHeight) {
      if (bitmap == null) {
        try {
          bitmap = renderBitmap(requestedWidth);
        } catch (OutOfMemoryError o) {
          setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
        }
      }
      return bitmap;
    }

    @Override
    public void release(Context context) {
      bitmap = null;
    }
  }

  static class StripBitmapProvider extends BitmapProvider {
    private float aspectRatio;
    private Bitmap bitmap;
    private int color;

    StripBitmapProvider(float aspectRatio, int color) {
      this.aspectRatio = aspectRatio;
      this.color = color;
    }

    private Bitmap renderBitmap(int w) {
      Point sz = computeSize(w);
      w = sz.x;
      int h = sz.y;

      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(color);
      return bitmap;
    }

    private Point computeSize(int w) {
      // At least 8 pixels wide, and twice the frame height for the requested width: w 1280 at 16:9
      // gives 80 by 1440.
      int stripW = Math.max(8, w / 16);
      int h = MathF.ceilAwayFromZero(w / aspectRatio) * 2;

      return new Point(stripW, h);
    }

    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }

    @Override
    public String getKey() {
      return "diagonal:strip:" + color;
    }

    @Override
    public float getAspectRatio(Context context) {
      if (bitmap != null) {
        return bitmap.getWidth() / (float) bitmap.getHeight();
      }
      // Before any load this is computeSize(1000), 62 by 1126 at 16:9, about 0.055.
      Point sz = computeSize(1000);
      return sz.x / (float) sz.y;
    }

    @Override
    public boolean isLoaded() {
      return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int requestedWidth, int requestedHeight) {
      // Renders only the first time. On OutOfMemoryError it records the failure reason and returns
      // null.
      if (bitmap == null) {
        try {
          bitmap = renderBitmap(requestedWidth);
        } catch (OutOfMemoryError o) {
          setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
        }
      }
      return bitmap;
    }

    @Override
    public void release(Context context) {
      bitmap = null;
    }

  }
}
