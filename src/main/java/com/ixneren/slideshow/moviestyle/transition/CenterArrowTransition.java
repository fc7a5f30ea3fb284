/*
 * Builds a transition in which a solid bitmap in the background color is shown while
 * enteringObject is still hidden, then two chevron-striped bitmaps slide across from opposite
 * sides, one of them rotated 180 degrees, each added right after its own clip object.
 * applyTransition derives every frame from getTransitionDuration and getOverlapDuration, so
 * changing either one shifts the cover, the frame where enteringObject appears and the stripe
 * motion together. StripesBitmapProvider and CoverBitmapProvider each render their bitmap on the
 * first loadBitmap call, keep it until release, and are sized from the script's aspect ratio given
 * at construction; the stripes bitmap is also widened by getAspectScale.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.Colors;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class CenterArrowTransition extends CustomTransition {
  /**
   * Single shared instance; the constructor is private, so CustomTransitions registers this object
   * and every use goes through it.
   */
  public static CenterArrowTransition instance = new CenterArrowTransition();

  /**
   * Shared by all calls, and used only for the cover's keyframe at overlayStart.
   */
  public static Interpolator interpolator = new DecelerateInterpolator();

  private CenterArrowTransition() {
    super("centerarrow", R.drawable.transition_center_arrow);
    // Overrides the base defaults: exitingObject keeps moving through the transition, and
    // enteringObject starts moving once it ends.
    setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  @Override
  public int getTransitionDuration(int duration) {
    // Half the slide duration, capped at 1200: 2000 gives 1000, and 3000 gives 1200.
    return MathF.minInt(1200, (int) (duration * 0.5f));
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script,
      GlScriptObject exitingObject, GlScriptObject enteringObject, int duration, int bgColor, final Random r) {
    int start = enteringObject.getStartFrame();
    int overlayStart = start + getOverlapDuration(duration);
    // A third of the transition, rounded up: with duration 2000 the transition is 1000, so this is
    // 334, and overlayStart is start + 500.
    int overlayDuration = MathF.ceilAwayFromZero(getTransitionDuration(duration) / 3f);

    int moveStart = overlayStart;
    int moveDuration = getTransitionDuration(duration);

    // Used only for the cover's starting position, where it is divided by the script's aspect
    // ratio.
    float targetAspectRatio = 2f;

    // create color overlay
    GlScriptObject overlayObj = script.addBitmap(new CoverBitmapProvider(script.getAspectRatio(),
        bgColor), start, overlayDuration + getOverlapDuration(duration));
    overlayObj.setScaleX(1);
    // The position range starts at 0, 2/aspectRatio (1.125 at 16:9), and the keyframe at
    // overlayStart brings the cover to 0, 0 along the decelerating curve.
    overlayObj.setPositionRange(0, targetAspectRatio / script.getAspectRatio(), 0, 0);
    overlayObj.addPositionKeyframeWithInterpolator(overlayStart, 0, 0, interpolator);


    // enteringObject stays invisible until the overlay duration has passed
    enteringObject.addAlphaKeyframe(start, 0f);
    // The 0 keyframe one frame before the 1 makes the alpha jump instead of fade. With 334,
    // enteringObject is hidden through start + 333 and opaque from start + 334, while the cover
    // lasts overlayDuration + overlap frames, 834 here.
    enteringObject.addAlphaKeyframe(start + overlayDuration - 1, 0f);
    enteringObject.addAlphaKeyframe(start + overlayDuration, 1f);

    // 1 for landscape and larger for portrait. It widens the stripes bitmap and scales both the
    // image size and its travel.
    float aspectScale = getAspectScale(script.getAspectRatio());

    StripesBitmapProvider stripesBitmapProvider =
        new StripesBitmapProvider(script.getAspectRatio(), bgColor);

    GlScriptObject objClip;
    GlScriptObject objImage;

    // Each clip object, one at x 1 and one at x -1, is added immediately before the stripes image
    // it pairs with; keep each pair in this order.
    objClip = script.addClipRectOutside(moveStart, moveDuration);
    objClip.setScaleX(1);
    objClip.setPosition(1, 0);

    objImage = script.addBitmap(stripesBitmapProvider, moveStart, moveDuration);
    objImage.setScaleX(aspectScale);
    // Travels from 2 to -1 times aspectScale over moveDuration; the rotated copy below goes the
    // other way, from -2 to 1.
    objImage.setPositionRange(aspectScale * 2, 0, aspectScale * -1, 0);

    objClip = script.addClipRectOutside(moveStart, moveDuration);
    objClip.setScaleX(1);
    objClip.setPosition(-1, 0);

    objImage = script.addBitmap(stripesBitmapProvider, moveStart, moveDuration);
    objImage.setScaleX(aspectScale);
    // The 180 degree turn flips the chevrons, so this copy points the opposite way.
    objImage.setRotationZ(180);
    objImage.setPositionRange(aspectScale * -2, 0, aspectScale * 1, 0);

    script.addClipRect(moveStart, moveDuration);
  }

  /**
   * Landscape keeps 1, square gets 1.1, and portrait gets 1.1 divided by the ratio: 9:16 (0.5625)
   * gives about 1.956, so the stripes bitmap is wider than the frame.
   */
  public static float getAspectScale(float aspectRatio) {
    if (aspectRatio > 1) {
      return 1;
    } else if (aspectRatio == 1) {
      return 1.1f;
    } else {
      return 1 / aspectRatio * 1.1f;
    }
  }

  @Override
  public int getOverlapDuration(int duration) {
    return MathF.minInt(500, (int) (duration * 0.25f));
  }

  /**
   * Draws seven chevrons in alternating colors, plus a solid block in the base color at the left
   * edge.
   */
  static class StripesBitmapProvider extends BitmapProvider {
    private float aspectRatio;
    private Bitmap bitmap;
    private int color;

    StripesBitmapProvider(float aspectRatio, int color) {
      this.aspectRatio = aspectRatio;
      this.color = color;
    }

    private Bitmap renderBitmap(int w) {
      // The height follows the frame ratio and the width is scaled by getAspectScale, so at 16:9 a
      // request of 1200 gives 1200 by 675.
      int h = MathF.ceilAwayFromZero(w / aspectRatio);

      Bitmap bitmap =
          Bitmap.createBitmap(MathF.ceilAwayFromZero(w * getAspectScale(aspectRatio)), h,
              Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(bitmap);
      Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      bgPaint.setStyle(Paint.Style.FILL);


      // Each chevron is patternSize thick with 45 degree arms h/2 long; at w 1200 that is 100 and
      // 337.5.
      float patternSize = w / 12f;
      Path path = new Path();


      final int n = 7;

      int stripeColor = getStripeColor(color);
      float h2 = h * 0.5f;

      for (int i = 0; i < n; i++) {
        float x1 = (i * patternSize);
        float x2 = x1 + h2;
        float x4 = x2 + patternSize;
        // Only on the first pass, fills the area left of the first chevron's outer edge with the
        // base color; the chevron is drawn over it afterwards.
        if (i == 0) {
          path.reset();
          path.moveTo(0, 0);
          path.lineTo(h2, 0);
          path.lineTo(0, h2);
          path.lineTo(h2, h);
          path.lineTo(0, h);
          path.close();
          bgPaint.setColor(color);
          canvas.drawPath(path, bgPaint);
        }


        // Chevron i has its outer tip at (x1, h/2) and its inner tip patternSize further right; at
        // w 1200 the last one (i = 6) spans x 600 to 1037.5.
        path.reset();
        path.moveTo(x1, h2);
        path.lineTo(x2, 0);
        path.lineTo(x4, 0);
        path.lineTo(x1 + patternSize, h2);
        path.lineTo(x4, h);
        path.lineTo(x2, h);
        path.close();

        // Even chevrons use the stripe color and odd ones the base color, so the drawn bands
        // alternate.
        bgPaint.setColor(i % 2 == 0 ? stripeColor : color);

        canvas.drawPath(path, bgPaint);
      }

      return bitmap;
    }

    /**
     * Colors with luminance below 0x30 are blended toward white, and all others toward black.
     */
    private static int getStripeColor(int c) {
      return Colors.blendColors(c,
          Colors.getColorLuminance(c) < 0x30 ? 0x30ffffff : 0x30000000);
    }

    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }

    @Override
    public String getKey() {
      // The key holds only the color, so two providers with the same color but different aspect
      // ratios return the same key.
      return "centerarrow:stripes:" + color;
    }

    @Override
    public float getAspectRatio(Context context) {
      // Once loaded, reports the bitmap's own ratio, which the ceil rounding can make slightly
      // different from aspectRatio times getAspectScale.
      if (bitmap != null) {
        return bitmap.getWidth() / (float) bitmap.getHeight();
      }
      return aspectRatio * getAspectScale(aspectRatio);
    }

    @Override
    public boolean isLoaded() {
      return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int requestedWidth, int requestedHeight) {
      // Renders only when nothing is cached, and ignores requestedHeight. On OutOfMemoryError it
      // records the failure reason and returns null.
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
      // Drops the bitmap, so the next loadBitmap renders it again.
      bitmap = null;
    }

  }

  /**
   * Solid cover in one color. Its bitmap is capped at 320 wide, while getAspectRatio keeps
   * reporting the exact ratio passed in.
   */
  static class CoverBitmapProvider extends BitmapProvider {
    private float aspectRatio;
    private Bitmap bitmap;
    private int color;

    CoverBitmapProvider(float aspectRatio, int color) {
      this.aspectRatio = aspectRatio;
      this.color = color;
    }

    private Bitmap renderBitmap(int w) {
      w = Math.min(320, w); // solid color, a small bitmap is enough
      // 320 wide at 16:9 gives 180 high. getAspectRatio reports the exact ratio, not this rounded
      // one.
      int h = MathF.ceilAwayFromZero(w / aspectRatio);
      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(color);

      return bitmap;
    }

    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }

    @Override
    public String getKey() {
      return "centerarrow:overlay:" + color;
    }

    @Override
    public float getAspectRatio(Context context) {
      return aspectRatio;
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
}
