/*
 * Base for transitions in which a generated bitmap of scattered shapes, with a see-through window
 * in the middle, sweeps across the frame while the previous slide leaves to the right and the next
 * slides in from the left. Subclasses only choose the path and its three colours. applyTransition
 * splits the path duration into three steps and adds one or two moving copies of the path bitmap
 * through addPathObjects. It then keyframes the exiting slide to hold, shrink and leave, and the
 * entering slide to wait off screen and then slide to the centre. The bitmap is drawn lazily by
 * createPathBitmap when the provider is asked to load it.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.Point2F;

import java.util.Random;

abstract class SlidingPathTransition extends CustomTransition {
  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

  /**
   * The shape outline, scaled to fit the bitmap and stamped many times by createPathBitmap.
   */
  private GeneralPath path;
  private int backgroundColor;
  private int fillColor;
  private int strokeColor;

  SlidingPathTransition(String mName, int mIconResId, GeneralPath path,
      int backgroundColor, int fillColor, int strokeColor) {
    super(mName, mIconResId);
    this.path = path;
    this.backgroundColor = backgroundColor;
    this.fillColor = fillColor;
    this.strokeColor = strokeColor;
    setExitingMovement(CustomTransition.ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
    setEnteringMovement(CustomTransition.EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  /**
   * Both script objects added here share one provider, so they show the same lazily drawn bitmap.
   */
  private void addPathObjects(GlAnimatedMovieScript script,
      int enteringObjectStartFrame, int allWholeDuration, int stepDuration,
      final float aspectRatio, boolean isFirstSlide) {

    // Caches the drawn bitmap in its field; release clears it, so the next loadBitmap draws a
    // fresh one.
    BitmapProvider pathBitmapProvider = new BitmapProvider() {

      private Bitmap bitmap;

      @Override
      public Bitmap getBitmap() {
        return bitmap;
      }

      @Override
      public String getKey() {
        // Keyed by this provider's hashCode, which the anonymous class does not override, so the
        // key follows the provider instance rather than the path.
        return "slidingpath:" + String.valueOf(hashCode());
      }

      @Override
      public float getAspectRatio(Context context) {
        return aspectRatio;
      }

      @Override
      public boolean isLoaded() {
        return (bitmap != null);
      }

      @Override
      public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
        if (bitmap == null) {
          try {
            // An OutOfMemoryError is caught and recorded as the failure reason; the method then
            // returns null and isLoaded stays false.
            bitmap = createPathBitmap(aspectRatio);
          } catch (OutOfMemoryError e) {
            setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
          }
        }
        return bitmap;
      }

      @Override
      public void release(Context context) {
        bitmap = null;
      }
    };

    // When there is no exiting slide (isFirstSlide), only the incoming copy is added.
    if (!isFirstSlide) {
      GlScriptObject p1 = script.addBitmap(pathBitmapProvider,
          enteringObjectStartFrame, allWholeDuration);
      // The outgoing copy starts stretched 5x wide and settles to 1x at the centre by step one. It
      // then slides to x 2.0 by step two, keeping pace with the exiting slide.
      p1.setScaleXRange(5.0f, 1.0f);
      p1.addScaleXKeyframeWithInterpolator(enteringObjectStartFrame + stepDuration,
          1.0f, decelerateInterpolator);
      p1.setPositionRange(0.0f, 0.0f, 2.0f, 0.0f);
      p1.addPositionKeyframe(enteringObjectStartFrame + stepDuration, 0.0f, 0.0f);
      p1.addPositionKeyframe(enteringObjectStartFrame + 2 * stepDuration, 2.0f, 0.0f);
    }

    GlScriptObject p2 = script.addBitmap(pathBitmapProvider,
        enteringObjectStartFrame, allWholeDuration);
    // The incoming copy waits at x -2.0 for one step and reaches the centre by step two. Its width
    // stays at 1x until step two, then grows toward 5x with acceleration.
    p2.setScaleXRangeWithInterpolator(1.0f, 5.0f, accelerateInterpolator);
    p2.addScaleXKeyframe(enteringObjectStartFrame + 2 * stepDuration, 1.0f);
    p2.setPositionRange(-2.0f, 0.0f, 0.0f, 0.0f);
    p2.addPositionKeyframe(enteringObjectStartFrame + stepDuration, -2.0f, 0.0f);
    p2.addPositionKeyframe(enteringObjectStartFrame + 2 * stepDuration, 0.0f, 0.0f);
  }

  /**
   * The bitmap is 800 pixels wide, and its height follows the aspect ratio; for example, 16:9
   * gives 800x450.
   */
  private Bitmap createPathBitmap(float aspectRatio) {
    int w = 800;
    int h = (int) (w / aspectRatio);
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(backgroundColor);
    Canvas canvas = new Canvas(bitmap);
    RectF bounds = path.getBounds();
    Matrix matrix = new Matrix();
    Path pathForCanvas = new Path();

    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    Random r = new Random();

    // This scale fits the path bounds inside the canvas on both axes; every later scale is a
    // fraction of it.
    float scaleFactor = Math.min(canvas.getWidth() / bounds.width(), canvas.getHeight()
        / bounds.height());
    // Stamps 64 copies at 3% to 13% of the fitted size, rotated -10 to +9 degrees. Each copy's x
    // stays within 5%-95% of the width, and an unseeded Random makes each bitmap differ.
    for (int i = 0; i < 64; i++) {
      matrix.reset();
      float randomScale = 0.03f + 0.1f * r.nextFloat();
      randomScale *= scaleFactor;
      matrix.postScale(randomScale, randomScale);

      int randomAngle = r.nextInt(20) - 10;
      matrix.postRotate(randomAngle);

      float xPos = 0.05f + 0.9f * r.nextFloat();
      float yPos = r.nextFloat();
      matrix.postTranslate(xPos * canvas.getWidth(), yPos * canvas.getHeight());

      // transform writes into pathForCanvas, which is reused for every copy and for the centre
      // shape.
      path.toPath().transform(matrix, pathForCanvas);

      paint.setColor(fillColor);
      // Gives each copy an alpha of 64 to 191; setAlpha must follow setColor, because setColor
      // also replaces the alpha.
      paint.setAlpha(64 + r.nextInt(128));
      canvas.drawPath(pathForCanvas, paint);
    }

    // draw the center path
    matrix.reset();
    // The centre shape is drawn at half the fitted size, translated to the canvas midpoint.
    float pathScale = 0.5f * scaleFactor;
    matrix.postScale(pathScale, pathScale);
    matrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);

    path.toPath().transform(matrix, pathForCanvas);

    Paint clearPaint = new Paint();
    clearPaint.setColor(Color.TRANSPARENT);
    // CLEAR mode makes the centre shape's pixels fully transparent, cutting the window through the
    // scattered shapes.
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    canvas.drawPath(pathForCanvas, clearPaint);

    // Reuses the same Paint, switched to a 4-pixel stroke, to outline the window in strokeColor.
    paint.setColor(strokeColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4.0f);

    canvas.drawPath(pathForCanvas, paint);

    return bitmap;
  }

  /**
   * For example, halflerpDuration 3000 gives min(3000, 990) = 990, which splits into three steps
   * of 330.
   */
  private int getPathDuration(final int halflerpDuration) {
    int pathDuration = Math.min(3000, (int) (halflerpDuration * 0.33f));
    return pathDuration;
  }

  @Override
  public void applyTransition(final Context context, GlAnimatedMovieScript script,
      GlScriptObject exitingObject, GlScriptObject enteringObject, 
      final int halflerpDuration, int bgColor, Random rand) {
    
    final float aspectRatio = enteringObject.getAspectRatio(context);

    int enteringObjectStartFrame = enteringObject.getStartFrame();
    int allWholeDuration = getPathDuration(halflerpDuration);
    // Integer division, so any remainder frames fall after the third step.
    int stepDuration = allWholeDuration / 3;
    
    addPathObjects(script, enteringObjectStartFrame, allWholeDuration, stepDuration,
        aspectRatio, (exitingObject == null));

    if (exitingObject != null) {
      // The position is read at the transition start, so the hold and the slide-out begin from
      // wherever the exiting slide is.
      Point2F p = exitingObject.getPosition(enteringObjectStartFrame);
      exitingObject.addPositionKeyframe(enteringObjectStartFrame + stepDuration, p.x,
          p.y);

      exitingObject.addPositionKeyframe(enteringObjectStartFrame + 2 * stepDuration,
          p.x + 2.0f, p.y);
      // The exiting slide stays opaque through the slide-out and is hidden one frame after it
      // reaches x +2.0.
      exitingObject.addAlphaKeyframe(enteringObjectStartFrame + 2 * stepDuration, 1.0f);
      exitingObject.addAlphaKeyframe(enteringObjectStartFrame + 2 * stepDuration + 1, 0.0f);

      // Horizontal scale is held until 60% of step one, then eased to 85% by the end of step one
      // and kept there; for example, 1.0 becomes 0.85.
      float lerpScale = exitingObject.getScaleX(enteringObjectStartFrame);
      exitingObject.addScaleXKeyframe(enteringObjectStartFrame + 1, lerpScale);
      exitingObject.addScaleXKeyframe((int) (enteringObjectStartFrame
          + stepDuration * 0.6f), lerpScale);
      lerpScale *= 0.85f;
      exitingObject.addScaleXKeyframe(enteringObjectStartFrame + stepDuration, lerpScale);
      exitingObject.addScaleXKeyframe(enteringObjectStartFrame + allWholeDuration,
          lerpScale);
    }

    // Mirrors the exiting slide: the entering slide is parked at x -2.0 for one step and reaches
    // the centre at 85% width by step two. It is back to full width by 2.4 steps.
    enteringObject.addPositionKeyframe(enteringObjectStartFrame, -2.0f, 0.0f);
    enteringObject.addPositionKeyframe(enteringObjectStartFrame + stepDuration, -2.0f, 0.0f);
    enteringObject.addPositionKeyframe(enteringObjectStartFrame + 2 * stepDuration, 0.0f,
        0.0f);
    enteringObject.addScaleXKeyframe(enteringObjectStartFrame + stepDuration, 0.85f);
    enteringObject.addScaleXKeyframe(enteringObjectStartFrame + 2 * stepDuration, 0.85f);
    enteringObject.addScaleXKeyframe((int) (enteringObjectStartFrame + stepDuration * 2.4f), 1.0f);
  }

  @Override
  public int getTransitionDuration(int halflerpDuration) {
    return getPathDuration(halflerpDuration);
  }

  /**
   * The overlap equals the whole path duration, so both slides share the full sweep.
   */
  @Override
  public int getOverlapDuration(int halflerpDuration) {
    return getPathDuration(halflerpDuration);
  }
}
