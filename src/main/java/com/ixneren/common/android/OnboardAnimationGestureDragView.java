/*
 * Draws a looping 1.5-second onboarding animation of a hand dragging a shape from side to side.
 * onDraw derives the phase from the time since the animation start. First the hand descends; then
 * the hand, the shape and a touch dot swing together along one sine period; then the hand rises.
 * The view invalidates itself so every frame is redrawn. createHandPath supplies the hand outline
 * that the handle variant also uses, and onSizeChanged records the size that all lengths scale
 * from.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.ixneren.common.math.Range2F;

public class OnboardAnimationGestureDragView extends OnboardAnimationGestureView {

  private Rect bounds = new Rect();
  private Path path = new Path();
  private Matrix matrix = new Matrix();
  private static Path handPath;

  public OnboardAnimationGestureDragView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Parses the outline, given in unit coordinates, into a new Path on each call; the callers cache
   * the result in a static field.
   */
  static Path createHandPath() {
    return GeneralPath.parse(
        "M 0.403 1.191 L 0.757  1.194 C 0.757  1.194  0.823  1.037  0.846  1.007 " +
        "C 0.869  0.978  0.908  0.902  0.928  0.86 C 0.948  0.817  1  0.568  0.957  0.509 C 0.915  0.45  0.839  0.464  0.82  0.486 " +
        "C 0.802  0.508  0.804  0.546  0.804  0.546 C 0.804  0.546  0.819  0.427  0.787  0.401 C 0.755  0.375  0.731  0.362  0.688" +
        "  0.37 C 0.645  0.379  0.625  0.405  0.625  0.438 C 0.625  0.471  0.635  0.544  0.635  0.544 C 0.635  0.544  0.632  0.378  0.594" +
        "  0.341 C 0.556  0.304  0.526  0.303  0.494  0.314 C 0.462  0.325  0.443  0.376  0.444  0.417 C 0.445  0.458  0.449  0.565  0.449" +
        "  0.565 C 0.449  0.565  0.45  0.289  0.428  0.212 C 0.406  0.134  0.392  0.01  0.317  0.005 C 0.242  0  0.247  0.151  0.25  0.276" +
        " C 0.252  0.4  0.267  0.633  0.271  0.664 C 0.274  0.695  0.303  0.749  0.303  0.749 C 0.303  0.749  0.16  0.558  0.114  0.549 C" +
        " 0.069  0.539  0.033  0.552  0.02  0.583 C 0.006  0.614  0  0.675  0.032  0.715 C 0.064  0.754  0.216  0.887  0.252  0.935 C 0.288" +
        "  0.983  0.402  1.186  0.402  1.186 Z").toPath();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // For a 400 by 600 view, w is 400, so penSize is 100, the touch dot radius is 20 and the hand
    // is scaled by 144.
    final float w = Math.min(bounds.width(), bounds.height());
    final float handWScale = w * 0.36f;

    final float penSize = w * 0.25f;
    final float dragPointRadius = w * 0.05f;

    long time = System.currentTimeMillis() - getAnimationStartTime();
    time = time < 0 ? 0 : (int) (time % 1500);

    float time01 = time / 1500f;

    float handHeightOffset = 0;
    float handleOscillation = 0;
    boolean drag = false;

    // Outside the drag phase the hand sits up to 0.25 of penSize below the centre, and it reaches
    // the centre at the start and end of the drag phase.
    final float b = 0.25f;
    if (time01 < 0.15f) {
      // hand moves onto the paper
      final float tr = Range2F.remap(0, 0.15f, time01, 1f, 0);
      final float trHandUp = tr * b;
      handHeightOffset = trHandUp * penSize;
    } else if (time01 > 0.85f) {
      // hand moves away from the paper
      final float tr = Range2F.remap(0.85f, 1f, time01, 0, 1f);
      final float trHandUp = tr * b;
      handHeightOffset = trHandUp * penSize;
    } else {
      drag = true;
      final float tr = Range2F.remap(0.15f, 0.85f, time01, 0, 1f);
      // The swing peaks at plus and minus 0.6 of penSize, a quarter and three quarters of the way
      // through the phase: 60 px when penSize is 100.
      handleOscillation = (float) Math.sin(tr * Math.PI * 2) * 0.6f * penSize;
    }

    addPaperShape(path, penSize);
    matrix.reset();
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());

    if (drag) {
      // handHeightOffset is always zero in the drag phase, so the shape only moves sideways.
      matrix.postTranslate(handleOscillation, handHeightOffset);
    }

    path.transform(matrix);
    canvas.drawPath(path, getPaperPaint());
    if (drag) {
      matrix.reset();
      matrix.postTranslate(bounds.exactCenterX() + handleOscillation, bounds.exactCenterY()  + handHeightOffset);
      // path is reused for the dot, so the shape must be drawn before it is reset.
      path.reset();
      path.addCircle(0, 0, dragPointRadius, Path.Direction.CCW);
      path.transform(matrix);
      canvas.drawPath(path, getTouchPointPaint());
    }


    if (handPath == null) {
      handPath = createHandPath();
    }
    matrix.reset();
    matrix.postTranslate(-0.28f, 0);
    matrix.postScale(handWScale, handWScale);
    // Using the same x and y offsets as the shape keeps the hand on top of the touch dot while
    // dragging.
    matrix.postTranslate(bounds.exactCenterX() + handleOscillation, bounds.exactCenterY()  + handHeightOffset);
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
