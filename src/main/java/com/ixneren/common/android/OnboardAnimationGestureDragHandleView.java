/*
 * Draws a looping two-second onboarding animation of a hand pressing and pulling a drag handle on
 * a dashed shape. Each onDraw derives the phase from the time since the animation start and builds
 * one matrix for the shape. It maps the handle point through that matrix, places the shared hand
 * outline at that point, and then invalidates itself so drawing repeats every frame. All sizes
 * scale with the smaller side of the view, which onSizeChanged records.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.ixneren.common.math.Range2F;

public class OnboardAnimationGestureDragHandleView extends OnboardAnimationGestureView {

  private Rect bounds = new Rect();
  private Path path = new Path();
  private Matrix matrix = new Matrix();
  /**
   * Built once on first draw from the parent class's outline and shared by all instances.
   */
  private static Path handPath;
  private float[] points = new float[2];

  private Paint strokePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

  private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public OnboardAnimationGestureDragHandleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initStrokePaint(context);
  }

  private void initStrokePaint(Context context) {
    strokePaint2.setColor(0xffa0a0a0);
    strokePaint2.setStyle(Paint.Style.STROKE);
    strokePaint2.setStrokeWidth(UnitsHelper.dpToPx(context, 2.5f));
    float pie = UnitsHelper.dpToPx(context, 6);
    // Dashes and gaps are both 6 dp long.
    strokePaint2.setPathEffect(new DashPathEffect(new float[] {pie, pie}, 0));

    fillPaint.setColor(0xffc8c8c8);
    fillPaint.setStyle(Paint.Style.FILL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    final float w = Math.min(bounds.width(), bounds.height());
    final float handWScale = w * 0.36f;

    final float penSize = w * 0.25f * 0.6f;
    final float dragPointRadius = w * 0.05f;

    long time = System.currentTimeMillis() - getAnimationStartTime();
    // The elapsed time wraps every 2000 ms; a start time in the future gives 0.
    time = time < 0 ? 0 : (int) (time % 2000);

    float time01 = time / 2000f;

    float penHeightOffset = 0;
    float scale = 1f;
    float penRotation = 0;
    boolean scalePen = false;

    final float b = 0.4f;
    // Over the first and last 15% of the cycle the hand is lowered onto the handle and lifted off
    // it, offset by up to 0.4 of penSize below the handle.
    if (time01 < 0.15f) {
      // hand moves onto the handle
      final float tr = Range2F.remap(0, 0.15f, time01, 1f, 0);
      final float trHandUp = tr * b;
      penHeightOffset = trHandUp * penSize;
    } else if (time01 > 0.85f) {
      // hand moves away from the handle
      final float tr = Range2F.remap(0.85f, 1f, time01, 0, 1f);
      final float trHandUp = tr * b;
      penHeightOffset = trHandUp * penSize;
    } else {
      scalePen = true;
      final float tr = Range2F.remap(0.15f, 0.85f, time01, 0, 1f);
      // One full sine period spans the middle phase. At time01 0.325, tr is 0.25 and wave is 1,
      // giving scale 1.25 and a rotation of -18 degrees; at time01 0.5 wave is 0 and the shape is
      // unscaled.
      final float wave = (float) Math.sin(tr * Math.PI * 2);
      
      scale = Range2F.remap(0, 1f, wave, 1, 1.25f);
      if (wave >= 0.4f) {
        // tilt the shape while the handle is pulled furthest
        penRotation = Range2F.remap(0.4f, 1f, wave, 0, -18f);
      }
    }
   
    // The division is on integers: a 301 px tall view puts the shape's origin at y 75.
    final float fixedPaperY = bounds.top + bounds.height() / 4;
    addPaperShape(path, penSize);
    matrix.reset();
    if (scalePen) {
      matrix.postScale(scale, scale);
      matrix.postRotate(penRotation);
    }
    matrix.postTranslate(bounds.exactCenterX(), fixedPaperY);
    path.transform(matrix);
    canvas.drawPath(path, strokePaint2);

    // The handle sits at (penSize, penSize) in the shape's own coordinates. Mapping it through the
    // same matrix keeps it attached to the shape as it scales and rotates.
    points[0] = penSize;
    points[1] = penSize;
    matrix.mapPoints(points);
    canvas.drawCircle(points[0], points[1], dragPointRadius * 2, fillPaint);
    if (scalePen) {
      canvas.drawCircle(points[0], points[1], dragPointRadius, getTouchPointPaint());
    }

    if (handPath == null) {
      handPath = OnboardAnimationGestureDragView.createHandPath();
    }
    matrix.reset();
    matrix.postTranslate(-0.28f, 0);
    matrix.postScale(handWScale, handWScale);
    matrix.postTranslate(points[0], points[1]);
    matrix.postTranslate(0, penHeightOffset);
    handPath.transform(matrix, path);

    canvas.drawPath(path, getHandFillPaint());
    canvas.drawPath(path, getStrokePaint());
    
    this.invalidate();
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    if (w == 0 || h == 0) {
      return;
    }

    bounds.top = 0;
    bounds.left = 0;
    bounds.bottom = h;
    bounds.right = w;
  }
}
