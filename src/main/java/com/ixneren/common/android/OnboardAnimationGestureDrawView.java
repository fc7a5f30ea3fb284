/*
 * Animates a looping drawing gesture: a hand and touch point trace a curve while the stroke
 * appears behind them, then the hand slides back as the stroke fades. Each onDraw computes the
 * loop position from the inherited animation start time. The stroke and release paths are in units
 * of the view's shorter side, centered in the view, and are scaled to pixels through a single
 * reused matrix and scratch path. The paths and their measures are static, so all instances share
 * them, and they are built lazily on the first draw.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.ixneren.common.math.Range2F;

/**
 * A view that animates a drawing gesture.
 */
public class OnboardAnimationGestureDrawView extends OnboardAnimationGestureView {
  /**
   * Set only by onSizeChanged and only for sizes with both dimensions nonzero; until then it is
   * empty, restBoxSize is 0 and every shape collapses to the center.
   */
  private Rect bounds = new Rect();
  private Path scratchPath = new Path();
  private Matrix matrix = new Matrix();
  /**
   * Receives the x,y from PathMeasure.getPosTan in the paths' unit coordinates, before scaling by
   * restBoxSize.
   */
  private float[] position = new float[2];
  private Paint pathPaint;
  private static Path handPath;
  private static Path gesturePath;
  private static PathMeasure gesturePathMeasure;
  private static float gesturePathLength;
  private static Path releasePath;
  private static PathMeasure releasePathMeasure;
  private static float releasePathLength;

  public OnboardAnimationGestureDrawView(Context context, AttributeSet attrs) {
    super(context, attrs);
    pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    initStrokePaint(context);
  }

  private void initStrokePaint(Context context) {
    pathPaint.setColor(Color.GREEN);
    pathPaint.setStyle(Paint.Style.STROKE);
    pathPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 4f));
  }

  private void initPaths() {
    gesturePath = new Path();
    // The stroke curve runs from (-0.3, -0.2) to (0.1, 0) in units of restBoxSize, and its control
    // x values rise steadily, so x grows along the whole curve.
    gesturePath.moveTo(-.3f, -.2f);
    gesturePath.cubicTo(-.1f, .2f, 0f, -.2f, .1f, 0f);
    gesturePathMeasure = new PathMeasure(gesturePath, false);
    gesturePathLength = gesturePathMeasure.getLength();

    releasePath = new Path();
    // The release line runs straight from the curve's end back to its start, so the next loop
    // begins where the hand comes to rest.
    releasePath.moveTo(.1f, 0f);
    releasePath.lineTo(-.3f, -.2f);
    releasePathMeasure = new PathMeasure(releasePath, false);
    releasePathLength = releasePathMeasure.getLength();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    float restBoxSize = Math.min(bounds.width(), bounds.height());
    float handSize = restBoxSize * 0.36f;
    float touchPointR = restBoxSize * 0.05f;

    long timeSinceStart = System.currentTimeMillis() - getAnimationStartTime();
    if (gesturePath == null) {
      initPaths();
    }
    // The loop lasts 1500 ms: 3200 ms since start gives 200 ms and t ≈ 0.133. A negative elapsed
    // time is held at 0.
    int timeSinceLoopStart = timeSinceStart < 0 ? 0 : (int) (timeSinceStart % 1500);
    float t = timeSinceLoopStart / (float) 1500.0;
    
    matrix.reset();
    matrix.postScale(restBoxSize, restBoxSize);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    
    // This is the pixel-space copy of the whole curve, used by both branches. The touch circle and
    // hand reuse scratchPath only after the stroke is drawn.
    gesturePath.transform(matrix, scratchPath);

    float x = 0;
    float y = 0;
    boolean drawTouchPoint;

    // The first 80% of the loop traces the curve with a touch point. The last 20% moves the hand
    // back along the release line while the full stroke fades.
    if (t <= 0.8f) {
      drawTouchPoint = true;
      t = Range2F.remap(0f, 0.8f, t, 0, 1);
      float pos = t * gesturePathLength;
      gesturePathMeasure.getPosTan(pos, position, null);
      x = position[0] * restBoxSize;
      y = position[1] * restBoxSize;
      
      canvas.save();
      // Clipping at the touch point's x shows only the part already traced, which works because x
      // rises monotonically along the curve.
      canvas.clipRect(0, 0, bounds.exactCenterX() + x, getHeight());

      pathPaint.setAlpha(255);
      canvas.drawPath(scratchPath, pathPaint);
      canvas.restore();
    } else {
      drawTouchPoint = false;
      t = Range2F.remap(0.8f, 1f, t, 0, 1);
      float pos = t * releasePathLength;
      releasePathMeasure.getPosTan(pos, position, null);
      x = position[0] * restBoxSize;
      y = position[1] * restBoxSize;

      // Alpha comes from remapping t onto 255..0, so the stroke starts opaque at t = 0.8.
      pathPaint.setAlpha((int) Range2F.remap(0, 1f, t, 255, 0));
      canvas.drawPath(scratchPath, pathPaint);
    }
    
    if (drawTouchPoint) {
      matrix.reset();
      matrix.postTranslate(bounds.exactCenterX() + x, bounds.exactCenterY() + y);
      scratchPath.reset();
      scratchPath.addCircle(0, 0, touchPointR, Path.Direction.CCW);
      scratchPath.transform(matrix);
      canvas.drawPath(scratchPath, getTouchPointPaint());
    }
    
    if (handPath == null) {
      handPath = OnboardAnimationGestureDragView.createHandPath();
    }
    
    matrix.reset();
    // This translate comes before the scale, so its offset is in hand units: -0.28 × handSize
    // pixels, which places the hand relative to the touch point.
    matrix.postTranslate(-0.28f, 0f);
    matrix.postScale(handSize, handSize);
    matrix.postTranslate(bounds.exactCenterX() + x, bounds.exactCenterY() + y);

    handPath.transform(matrix, scratchPath);
    canvas.drawPath(scratchPath, getHandFillPaint());
    canvas.drawPath(scratchPath, getStrokePaint());
    
    // Requesting another draw from inside onDraw keeps the animation redrawing every frame.
    invalidate();
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Ignore sizes with a zero dimension
    if (w == 0 || h == 0) {
      return;
    }
    
    bounds.top = 0;
    bounds.left = 0;
    bounds.bottom = h;
    bounds.right = w;
  }
}
