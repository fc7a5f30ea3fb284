/*
 * Draws a looping two-finger drag animation: a paper outline slides left and right, two touch dots
 * mark the fingertips during the drag, and a hand outline is drawn on top. Each frame takes a
 * phase from the time elapsed since the base class's start time. onSizeChanged stores the view
 * size in bounds, which onDraw uses for scaling and centring. onDraw ends with invalidate, so the
 * view keeps redrawing. The hand outline is parsed only on the first draw and is then shared by
 * all instances through a static field.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.ixneren.common.math.Range2F;

/**
 * Shows an animation for a two finger drag left right gesture.
 */
public class OnboardAnimationGestureTwoFingerDragView extends OnboardAnimationGestureView {

  /**
   * Hand shape in unit coordinates, about 1 wide and 1.26 tall, shared by every instance; onDraw
   * transforms a copy into path, so this stays unscaled.
   */
  private static Path handPath;
  /**
   * Stays empty until onSizeChanged sees a nonzero size, so until then every size below is 0 and
   * shapes collapse at the origin.
   */
  private Rect bounds = new Rect();
  /**
   * Reused every frame to avoid allocation; it holds the paper, then the fingertips, then the hand
   * in turn.
   */
  private Path path = new Path();
  private Matrix matrix = new Matrix();


  public OnboardAnimationGestureTwoFingerDragView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void createHandPath() {
    handPath = GeneralPath.parse("M 0.403 1.26 L 0.757 1.263 C 0.757 1.263 0.823 1.107 0.846 1.077 C 0.869 1.047 0.908 0.971 0.928 0.929 C 0.948 0.887 1 0.638 0.957 0.578 C 0.915 0.519 0.839 0.533 0.82 0.555 C 0.802 0.577 0.804 0.615 0.804 0.615 C 0.804 0.615 0.819 0.496 0.787 0.47 C 0.755 0.444 0.731 0.431 0.688 0.44 C 0.645 0.449 0.625 0.475 0.625 0.508 C 0.625 0.541 0.635 0.614 0.635 0.614 C 0.635 0.614 0.597 0.104 0.546 0.037 C 0.521 0 0.467 0.002 0.445 0.031 C 0.416 0.068 0.443 0.446 0.443 0.486 C 0.444 0.527 0.449 0.634 0.449 0.634 C 0.449 0.634 0.429 0.367 0.416 0.281 C 0.402 0.2 0.392 0.079 0.317 0.074 C 0.242 0.068 0.247 0.22 0.25 0.344 C 0.252 0.468 0.267 0.701 0.271 0.732 C 0.274 0.763 0.303 0.817 0.303 0.817 C 0.303 0.817 0.16 0.626 0.114 0.617 C 0.069 0.607 0.033 0.62 0.02 0.65 C 0.006 0.681 0 0.743 0.032 0.782 C 0.065 0.821 0.216 0.954 0.252 1.002 C 0.288 1.05 0.402 1.254 0.402 1.254 L 0.403 1.26 Z").toPath();

  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // All sizes scale with the shorter side, e.g. 400x600 gives handScale 144, touch radius 20 and
    // paperSize 100, which addPaperShape treats as a half size, giving a 200-wide square.
    float minSize = Math.min(bounds.width(), bounds.height());
    float handScale = minSize * 0.36f;
    float touchPointRadius = minSize * 0.05f;
    float paperSize = minSize * 0.25f;
    boolean touchPointsVisible = false;
    float restingTouchPointOffsetY = paperSize * -0.16f;
    float paperOffsetX = 0;
    float paperOffsetY = 0;

    // dt is negative during the base class's 500 ms start delay; the clamp holds the first frame
    // until then.
    long dt = System.currentTimeMillis() - getAnimationStartTime();
    if (dt < 0){
      dt = 0;
    }
    long periodMillis = 1500;
    // t runs from 0 up to just below 1 over each 1500 ms, e.g. dt 2250 gives 750 and t 0.5.
    int modMillis = (int)(dt % periodMillis);
    float t = modMillis / (float)periodMillis;

    float touchPointsUpDownPeriod = 0.15f;

    // In the first 15% of the cycle, a falls from 1 to 0, so the hand starts 0.25 * paperSize
    // lower and reaches rest at t 0.15; the last 15% mirrors this.
    if (t < touchPointsUpDownPeriod){
      float a = Range2F.remap(0, touchPointsUpDownPeriod, t, 1f, 0f);
      paperOffsetY = paperSize * 0.25f * a;
    } else if (t > 1f - touchPointsUpDownPeriod){
      float a = Range2F.remap(1f - touchPointsUpDownPeriod, 1f, t, 0f, 1f);
      paperOffsetY = paperSize * 0.25f * a;
    } else {
      // Only this middle 70% drags the paper. a covers one full sine period, e.g. t 0.325 gives a
      // 0.25, sine 1 and a paperOffsetX of 0.6 * 100 = 60.
      touchPointsVisible = true;
      float a = Range2F.remap(touchPointsUpDownPeriod, 1f - touchPointsUpDownPeriod, t, 0f, 1f);
      float sinusDegrees = (float)Math.sin(a * Math.PI * 2) * 0.6f;
      paperOffsetX = sinusDegrees * paperSize;
    }

    addPaperShape(path, paperSize);

    matrix.reset();
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    // Outside the drag phase the offsets move only the hand, so the paper stays centred while the
    // hand moves vertically.
    if (touchPointsVisible){
      matrix.postTranslate(paperOffsetX, paperOffsetY);
    }
    path.transform(matrix);
    canvas.drawPath(path, getPaperPaint());

    if (touchPointsVisible) {

      matrix.reset();
      matrix.postTranslate(bounds.exactCenterX() + paperOffsetX, bounds.exactCenterY() + paperOffsetY);

      // Finger tips
      path.reset();
      path.addCircle(0, 0, touchPointRadius, Path.Direction.CCW);
      // The second fingertip sits 0.3 * paperSize to the right of the first and 0.16 * paperSize
      // above it.
      path.addCircle(paperSize * 0.3f, restingTouchPointOffsetY, touchPointRadius, Path.Direction.CCW);

      path.transform(matrix);
      canvas.drawPath(path, getTouchPointPaint());
    }

    // Hand
    if (handPath == null) {
      createHandPath();
    }
    matrix.reset();
    // The unit point (0.28, 0.1) ends up at the centre plus the offsets, the same spot as the
    // first fingertip circle.
    matrix.postTranslate(-0.28f, -0.1f);
    matrix.postScale(handScale, handScale);
    matrix.postTranslate(bounds.exactCenterX() + paperOffsetX, bounds.exactCenterY() + paperOffsetY);
    // Writes into path and leaves handPath unchanged for later frames.
    handPath.transform(matrix, path);
    canvas.drawPath(path, getHandFillPaint());
    canvas.drawPath(path, getStrokePaint());

    // Schedules the next frame, so the animation runs as long as the view is drawn.
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A zero size keeps the previous bounds.
    if (w == 0 || h == 0){
      return;
    }
    bounds.top = 0;
    bounds.left = 0;
    bounds.bottom = h;
    bounds.right = w;
  }
}
