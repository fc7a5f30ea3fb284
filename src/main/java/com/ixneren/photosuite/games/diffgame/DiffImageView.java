/*
 * Draws overlays on a zoomable TouchImageView: green circles at difference points, a red-tinted
 * touch marker that hides itself after a delay, and a grey shade around a selected region. Points
 * and selection are kept as fractions of the bitmap size, and the marker in bitmap pixels. Each
 * onDraw maps them through the parent's current image matrix, so the overlays follow pan, zoom and
 * animation.
 */
package com.ixneren.photosuite.games.diffgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.Point2F;
import com.ixneren.photosuite.lib.R;

import java.util.ArrayList;
import java.util.List;

public class DiffImageView extends TouchImageView {

  /**
   * Radius in pixels at fit scale. onDraw scales it with the zoom.
   */
  private int circleRadius;
  private Paint circlePaint;
  /**
   * Fractions of bitmap width and height, not pixels.
   */
  private float selectionLeft, selectionRight, selectionTop, selectionBottom;
  private Paint shadePaint;
  private Matrix inverseMatrix;
  private float[] touchPointBuffer;
  private float[] matrixValues = new float[9];

  /**
   * Each point's x and y are fractions of the bitmap size. Drawing them needs a bitmap to be set.
   */
  private List<DiffPoint> points = new ArrayList<DiffPoint>();
  private Point2F touchPoint;
  private boolean selecting = false;
  private Bitmap touchMarker;


  private Point2F toViewPoint(DiffPoint p) {
    return imageToView(p.getX(), p.getY());
  }

  /*
   * x,y are relative to the image
   */
  private Point2F imageToView(float x, float y) {
    // Converts fractions to bitmap pixels, then maps them to view coordinates. For example, (0.5,
    // 0.25) on an 800x600 bitmap becomes (400, 150) before mapping.
    Bitmap b = getBitmap();
    float[] values = new float[]{x * b.getWidth(), y * b.getHeight()};

    getImageMatrix().mapPoints(values);
    return new Point2F(values[0], values[1]);
  }


  public DiffImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    shadePaint = new Paint();
    inverseMatrix = new Matrix();
    touchPointBuffer = new float[2];
    // init runs after shadePaint is allocated because it sets that paint's colour.
    init(context);
  }

  public void init(Context context) {
    circlePaint = new Paint();
    circlePaint.setAntiAlias(true);
    circlePaint.setColor(0xFF00FF00);
    circlePaint.setStrokeWidth(UnitsHelper.dpToPx(context, 2));
    circlePaint.setStyle(Paint.Style.STROKE);

    shadePaint.setColor(0xA0606060);
    shadePaint.setStyle(Paint.Style.FILL);

    circleRadius = (int)UnitsHelper.dpToPx(context, 24);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    for (DiffPoint p: points) {
      Point2F vp = toViewPoint(p);
      getImageMatrix().getValues(matrixValues);
      // Dividing by the fit scale makes circles grow with zoom. At fit scale the radius is 24dp,
      // and at 1.5 times fit it is 36dp.
      float scale = matrixValues[Matrix.MSCALE_Y];
      canvas.drawCircle(vp.x, vp.y, circleRadius * (scale / getScaleFit()), circlePaint);
    }

    if (touchPoint != null) {
      // touchPoint is in bitmap pixels and is remapped every frame, so the marker stays on the
      // same image spot.
      touchPointBuffer[0] = touchPoint.x;
      touchPointBuffer[1] = touchPoint.y;
      getImageMatrix().mapPoints(touchPointBuffer);

      // The marker bitmap is built once. The SRC_IN filter keeps the drawable's alpha and replaces
      // its colour with the tint.
      if (this.touchMarker == null) {
        Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.touch_marker);
        touchMarker = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(0xFFFF6060, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);

        Canvas cacheCanvas = new Canvas(touchMarker);
        cacheCanvas.drawBitmap(sourceBitmap, 0, 0, p);
      }
      // Offsets by half the marker size so it is centred on the point.
      canvas.drawBitmap(touchMarker, touchPointBuffer[0] - touchMarker.getWidth()/2,
          touchPointBuffer[1] - touchMarker.getHeight()/2, null);
    }

    if (selecting) {
      Point2F s1 = imageToView(selectionLeft, selectionTop);
      Point2F s2 = imageToView(selectionRight, selectionBottom);

      // Four rectangles shade everything outside the selection: a top band, a bottom band, then
      // left and right strips. This assumes left < right and top < bottom.
      canvas.drawRect(0, 0, getWidth(), s1.y, shadePaint);
      canvas.drawRect(0, s2.y, getWidth(), getHeight(), shadePaint);
      canvas.drawRect(0, s1.y, s1.x, s2.y, shadePaint);
      canvas.drawRect(s2.x, s1.y, getWidth(), s2.y, shadePaint);
    }

  }


  public void addPoint(DiffPoint point) {
    points.add(point);
    invalidate();
  }

  public void clearPoints() {
    points.clear();
    invalidate();
  }

  public void clearSelection() {
    if (selecting) {
      selecting = false;
      invalidate();
    }
  }

  /**
   * Arguments are fractions of the image. The view animates to 1.5 times fit scale, centred on the
   * selection's middle.
   */
  public void setSelection(float left, float top, float right, float bottom) {
    selecting = true;
    selectionLeft = left;
    selectionTop = top;
    selectionRight = right;
    selectionBottom = bottom;

    animateTo((left+right)/2, (top + bottom)/2, 1.5f);

    invalidate();
  }

  /**
   * x and y are view coordinates. The inverted matrix turns them into bitmap pixels, so the marker
   * stays put when the view later zooms.
   */
  public void showTouchMarker(float x, float y, int ms) {
    touchPointBuffer[0] = x;
    touchPointBuffer[1] = y;
    getImageMatrix().invert(inverseMatrix);
    inverseMatrix.mapPoints(touchPointBuffer);
    final Point2F marker = new Point2F(touchPointBuffer[0], touchPointBuffer[1]);
    this.touchPoint = marker;

    postDelayed(new Runnable() {
      @Override
      public void run() {
        // Clears only if no newer marker has replaced this one, so a marker shown again within ms
        // is not hidden early by the earlier timer.
        if (touchPoint == marker) {
          touchPoint = null;
          invalidate();
        }
      }
    }, ms);

    invalidate();
  }
}
