/*
 * Animates a looping rotation gesture: a paper shape with two touch points swings back and forth
 * about the view center, and a hand turns slightly further than the paper. The angle comes from a
 * sine of the 2000 ms loop position. All sizes derive from the shorter view side, and the paper,
 * touch points and hand are built in local units and mapped to pixels through one reused matrix
 * and scratch path.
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
 * A view that animates a rotation gesture.
 */
public class OnboardAnimationGestureRotateView extends OnboardAnimationGestureView {
  private Rect bounds = new Rect();
  private Path scratchPath = new Path();
  /**
   * Static and parsed on the first draw, then shared by all instances.
   */
  private static Path handPath;
  private Matrix matrix = new Matrix();
  
  public OnboardAnimationGestureRotateView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void initPath() {
    // The hand outline is given as SVG-style path data (M, L, C) in roughly unit coordinates, with
    // two subpaths.
    handPath = GeneralPath.parse("M 0.517 1.036 L 0.823 1.015 C 0.823 1.015 0.946 0.84 0.961 0.79 C 0.976 0.739 1 0.564 0.989 0.493 C 0.984 0.461 0.959 0.412 0.938 0.397 C 0.917 0.382 0.885 0.378 0.859 0.408 C 0.847 0.422 0.857 0.48 0.857 0.48 C 0.857 0.48 0.859 0.392 0.825 0.356 C 0.792 0.32 0.784 0.315 0.752 0.318 C 0.72 0.322 0.716 0.333 0.713 0.348 C 0.709 0.363 0.713 0.454 0.713 0.454 C 0.713 0.454 0.722 0.33 0.698 0.296 C 0.673 0.262 0.665 0.248 0.639 0.243 C 0.612 0.238 0.589 0.244 0.577 0.254 C 0.571 0.261 0.562 0.292 0.562 0.3 C 0.562 0.307 0.566 0.373 0.57 0.397 C 0.574 0.422 0.574 0.45 0.574 0.45 M 0.515 1.037 C 0.515 1.037 0.324 0.924 0.27 0.865 C 0.217 0.806 0.11 0.699 0.101 0.659 C 0.093 0.62 0 0.518 0.011 0.487 C 0.023 0.456 0.104 0.426 0.175 0.491 C 0.245 0.556 0.259 0.59 0.259 0.59 L 0.197 0.594 C 0.197 0.594 0.261 0.576 0.293 0.611 C 0.323 0.644 0.363 0.715 0.397 0.69 C 0.431 0.665 0.437 0.579 0.424 0.472 C 0.412 0.368 0.363 0.208 0.363 0.208 L 0.354 0.177 C 0.354 0.177 0.321 0.158 0.315 0.113 C 0.308 0.069 0.345 0 0.397 0.02 C 0.451 0.04 0.5 0.096 0.519 0.166 C 0.519 0.168 0.569 0.344 0.572 0.38 C 0.575 0.417 0.577 0.459 0.577 0.459 ").
        toPath();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    float restBoxSize = Math.min(bounds.width(), bounds.height());
    float handSize = restBoxSize * 0.36f;
    float paperHeight = restBoxSize * 0.25f;
    float touchPointR = restBoxSize * 0.05f;

    long timeSinceStart = System.currentTimeMillis() - getAnimationStartTime();
    // 2000 ms loop, with one full sine swing per loop: t = 0.25 gives v = 1 and t = 0.75 gives v =
    // -1, the two ends of the -25..20 degree range.
    int timeSinceLoopStart = timeSinceStart < 0 ? 0 : (int) (timeSinceStart % 2000);
    float t = timeSinceLoopStart / (float) 2000.0;
    float v = (float) Math.sin(t * Math.PI * 2.0);
    float angle = Range2F.remap(-1f, 1f, v, -25, 20);

    addPaperShape(scratchPath, paperHeight);
    matrix.reset();
    // Rotating before translating turns the paper about its own origin, which then lands on the
    // view center.
    matrix.postRotate(angle);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    
    scratchPath.transform(matrix);
    canvas.drawPath(scratchPath, getPaperPaint());

    scratchPath.reset();
    scratchPath.addCircle(0f, 0f, touchPointR, Path.Direction.CCW);
    // The touch points are placed in paper coordinates and pass through the same matrix, so they
    // turn with the paper; the first sits on the pivot.
    scratchPath.addCircle(0.54f * paperHeight, -0.58f * paperHeight, touchPointR, Path.Direction.CCW);
    
    scratchPath.transform(matrix);
    canvas.drawPath(scratchPath, getTouchPointPaint());

    if (handPath == null) {
      initPath();
    }
    
    matrix.reset();
    matrix.postTranslate(0f, -0.45f);
    // After the upward shift of 0.45 hand units, the hand point (0, 0.45) is on the pivot. The
    // hand turns 1.1 × the paper angle, e.g. 22 degrees when the paper is at 20.
    matrix.postRotate(angle*1.1f);
    matrix.postScale(handSize, handSize);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());

    handPath.transform(matrix, scratchPath);
    canvas.drawPath(scratchPath, getHandFillPaint());
    canvas.drawPath(scratchPath, getStrokePaint());
    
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
