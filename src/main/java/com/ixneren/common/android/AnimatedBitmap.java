/*
 * Draws a bitmap whose centre point, rotation and uniform scale move from start values to end
 * values as caller-supplied time passes. The setters only store endpoints; unset values default to
 * centre (0,0), rotation 0 and scale 1. Each draw computes a clamped progress from `now`, eases it
 * and rebuilds one reused matrix from that fraction.
 */
package com.ixneren.common.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * A bitmap drawn centred on a point that moves, rotates and scales from its start values to its
 * end values over a time span.
 */
public class AnimatedBitmap {

  /**
   * Eases progress so the motion slows down towards the end values.
   */
  private static final Interpolator interpolator = new DecelerateInterpolator();

  private final Bitmap bitmap;
  private final long start;
  private final long duration;
  private final Matrix matrix = new Matrix();
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  private float fromX, fromY, toX, toY;
  private float fromRotation, toRotation;
  private float fromScale = 1f, toScale = 1f;

  public AnimatedBitmap(Bitmap bitmap, long start, long durationMs) {
    this.bitmap = bitmap;
    this.start = start;
    this.duration = durationMs;
  }

  public void setCenterAnimation(float fromX, float fromY, float toX, float toY) {
    this.fromX = fromX;
    this.fromY = fromY;
    this.toX = toX;
    this.toY = toY;
  }

  public void setRotationAnimation(float from, float to) {
    fromRotation = from;
    toRotation = to;
  }

  public void setScaleAnimation(float from, float to) {
    fromScale = from;
    toScale = to;
  }

  /**
   * 0 at the start, 1 from the end of the animation on.
   */
  public float getProgress(long now) {
    // A zero or negative duration jumps straight to the end pose, and the division below never
    // sees zero.
    if (duration <= 0) {
      return 1f;
    }
    // For example, start 1000, duration 500 and now 1250 give 0.5; any time before start gives 0,
    // and any time after 1500 gives 1.
    return Math.max(0f, Math.min(1f, (float) (now - start) / duration));
  }

  public void draw(Canvas canvas, long now) {
    float f = interpolator.getInterpolation(getProgress(now));
    float scale = fromScale + (toScale - fromScale) * f;
    matrix.reset();
    // The order matters: the bitmap's middle is moved to the origin first, so scaling and rotation
    // happen about it. A 100x60 bitmap is shifted by (-50,-30) before the last translate places it
    // at the eased centre.
    matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
    matrix.postScale(scale, scale);
    matrix.postRotate(fromRotation + (toRotation - fromRotation) * f);
    matrix.postTranslate(fromX + (toX - fromX) * f, fromY + (toY - fromY) * f);
    canvas.drawBitmap(bitmap, matrix, paint);
  }
}
