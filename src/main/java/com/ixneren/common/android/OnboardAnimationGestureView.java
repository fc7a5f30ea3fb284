/*
 * Adds the fill and stroke paints and the paper outline used by gesture animations, on top of the
 * base view's stroke paint and timing. Subclasses get the paints through the getters and call
 * addPaperShape each frame to build an outline centred on the origin, which they then move
 * themselves.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Shows an animation for a gesture.
 */
public class OnboardAnimationGestureView extends OnboardAnimationView {

  /**
   * Outline choices for addPaperShape; the view starts with SQUARE.
   */
  enum PaperShape {
    SQUARE, CIRCLE
  }

  private Paint handFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint paperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint touchPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private PaperShape paperShape = PaperShape.SQUARE;


  public OnboardAnimationGestureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initStrokePaint(context);
  }

  /**
   * The hand and touch points are filled shapes; the paper is an outline with a stroke width of
   * 2.5 dp.
   */
  private void initStrokePaint(Context context){
    handFillPaint.setStyle(Paint.Style.FILL);
    handFillPaint.setColor(0xFF555555);

    float paperStrokeWidth = UnitsHelper.dpToPx(context, 2.5f);
    paperPaint.setStyle(Paint.Style.STROKE);
    paperPaint.setStrokeWidth(paperStrokeWidth);
    paperPaint.setColor(0xFFC8C8C8);

    touchPointPaint.setStyle(Paint.Style.FILL);
    touchPointPaint.setColor(0xFFFF4081);
  }

  /**
   * Resets path first, so earlier contents are dropped. paperHalfSize is half the square's side or
   * the circle's radius, e.g. 100 gives a square from -100 to 100.
   */
  void addPaperShape(Path path, float paperHalfSize){
    path.reset();
    switch (paperShape){
      case SQUARE:
        path.moveTo(-paperHalfSize, -paperHalfSize);
        path.lineTo(paperHalfSize, -paperHalfSize);
        path.lineTo(paperHalfSize, paperHalfSize);
        path.lineTo(-paperHalfSize, paperHalfSize);
        path.close();
        break;
      case CIRCLE:
        path.addCircle(0, 0, paperHalfSize, Path.Direction.CCW);

        break;
    }
  }

  public Paint getHandFillPaint() {
    return handFillPaint;
  }

  public Paint getPaperPaint() {
    return paperPaint;
  }

  public Paint getTouchPointPaint() {
    return touchPointPaint;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * Does not invalidate; the new shape appears on the next draw.
   */
  public void setPaperShape(PaperShape paperShape) {
    this.paperShape = paperShape;
  }
}
