/*
 * Animates a looping tap gesture: a hand moves to a tap point, a touch point shows, a colored
 * background rectangle behind a grey shape shrinks away from the top, and then the hand returns
 * while the background fades back in. Each onDraw picks one of four phases of the 2000 ms loop
 * from the elapsed time. The background and grey shape are in units of the shorter view side
 * around the center and are mapped through one reused matrix and scratch path.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.ixneren.common.math.Range2F;
import android.graphics.RectF;

public class OnboardAnimationGestureTapToRemoveBackgroundView extends OnboardAnimationGestureView {
  private Rect bounds = new Rect();
  private Path scratchPath = new Path();
  private Matrix matrix = new Matrix();
  private Paint paint;

  /**
   * Shared by all instances. basePath and fadeRect are filled on the first draw, and fadeRect
   * spans the grey shape's width and height.
   */
  private static Path basePath;
  private static RectF fadeRect = new RectF();
  private static Path handPath = null;
  
  public OnboardAnimationGestureTapToRemoveBackgroundView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    initStrokePaint(context);
  }

  private void initStrokePaint(Context context) {
    paint.setStyle(Paint.Style.FILL);
  }

  private void initPaths() {

    basePath = new Path();
    // The grey shape is a circle above a closed, curved base.
    basePath.addCircle(0, -0.19999999f, 0.16f, Path.Direction.CCW);
    basePath.moveTo(-0.3f, 0.100000024f);
    basePath.quadTo(-0.15f, 2.2351742e-08f, 0, 2.2351742e-08f);
    basePath.quadTo(0.15f, 2.2351742e-08f, 0.3f, 0.100000024f);
    basePath.close();
    fadeRect.set(-0.3f, -0.5f, 0.3f, 0.100000024f);
   
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    float restBoxSize = Math.min(bounds.width(), bounds.height());
    float handSize = restBoxSize * 0.36f;
    float touchPointR = restBoxSize * 0.05f;

    if (basePath == null) {
      initPaths();
    }
    
    float dissolveStartAt = 0.4f;
    float dissolveEndAt = 0.8f;

    long timeSinceStart = System.currentTimeMillis() - getAnimationStartTime();
    int timeSinceLoopStart = timeSinceStart < 0 ? 0 : (int) (timeSinceStart % 2000);
    float t = timeSinceLoopStart / (float) 2000.0;
    float startX = -0.4f * restBoxSize;
    float startY = 0.15f * restBoxSize;
    float x = -0.18f * restBoxSize;
    float y = -0.4f * restBoxSize;
    float dissolve = 1;
    boolean drawTouchPoint = false;
    int alpha = 255;
    // Phases: 0–0.3 moves the hand to the tap point, 0.3–0.4 shows the touch point, 0.4–0.8
    // dissolves the background, and 0.8–1 moves the hand back. Outside the first and last phases
    // the hand rests at the tap point.
    if (t <= 0.3f) {
      // Move the hand to the tap point
      x = Range2F.remap(0f, 0.3f, t, startX, x);
      y = Range2F.remap(0f, 0.3f, t, startY, y);
    } else if (t <= dissolveStartAt) {
      drawTouchPoint = true;
    } else if (t <= dissolveEndAt) {
      // dissolve reaches 0 at t ≈ 0.733 (0.4 + 0.4 × 1/1.2), so the -0.2 end leaves a short
      // stretch with no background before the fade-in.
      dissolve = Range2F.remap(dissolveStartAt, dissolveEndAt, t, 1, -0.2f);
    } else {
      // Move the hand back while the background fades in again
      x = Range2F.remap(dissolveEndAt, 1f, t, x, startX);
      y = Range2F.remap(dissolveEndAt, 1f, t, y, startY);
      alpha = (int) Range2F.remap(dissolveEndAt, 1f, t, 0, 255);
    }

    matrix.reset();
    matrix.postScale(restBoxSize, restBoxSize);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    
    if (dissolve >0) {
      
      // A dissolve of 1 puts the top at fadeRect.top (the full rectangle), and 0 puts it at
      // fadeRect.bottom (zero height), so the background shrinks from the top down.
      float top = Range2F.remap(1f, 0f, dissolve, fadeRect.top, fadeRect.bottom);
      scratchPath.reset();
      scratchPath.addRect(fadeRect.left, top, fadeRect.right, fadeRect.bottom, Path.Direction.CCW);
      // setColor makes the paint opaque again each frame, so the fade alpha must be applied after
      // it.
      paint.setColor(0xff355984);
      if (alpha < 255) {
        paint.setAlpha(alpha);
      }
      scratchPath.transform(matrix);
      canvas.drawPath(scratchPath, paint);

    }

    basePath.transform(matrix, scratchPath);
    // Setting the color again also restores full alpha, so the grey shape stays opaque during the
    // fade-in.
    paint.setColor(0xff808080);
    canvas.drawPath(scratchPath, paint);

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
    matrix.postTranslate(-0.28f, 0f);
    matrix.postScale(handSize, handSize);
    matrix.postTranslate(bounds.exactCenterX() + x, bounds.exactCenterY() + y);

    handPath.transform(matrix, scratchPath);
    canvas.drawPath(scratchPath, getHandFillPaint());
    canvas.drawPath(scratchPath, getStrokePaint());

    // Requesting another draw from onDraw keeps the animation running.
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
