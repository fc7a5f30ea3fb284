/*
 * Draws a round button whose fill colour and icon follow a two-value state: a download arrow over
 * a line for SAVE, and a check mark for SAVED. setState stores the new state and invalidates the
 * view, so onDraw repaints from it.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round "save to gallery" action of the share chooser: a download arrow while the video is
 * not saved yet, a check mark once it is.
 */
public class SaveButton extends View {

  public enum State {
    SAVE, SAVED
  }

  private State state = State.SAVE;
  private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Reused on every frame and reset before each icon, so onDraw allocates no path.
   */
  private final Path iconPath = new Path();

  public SaveButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    iconPaint.setColor(0xffffffff);
    iconPaint.setStyle(Paint.Style.STROKE);
    iconPaint.setStrokeCap(Paint.Cap.ROUND);
    iconPaint.setStrokeJoin(Paint.Join.ROUND);
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float cx = getWidth() / 2f;
    float cy = getHeight() / 2f;
    // The radius is the smaller half-size, so the circle fits a view that is not square. u, a
    // third of the radius, scales every icon point and the stroke width.
    float r = Math.min(cx, cy);
    circlePaint.setColor(state == State.SAVED ? 0xff4caf50 : 0xff2196f3);
    canvas.drawCircle(cx, cy, r, circlePaint);

    float u = r / 3f;
    iconPaint.setStrokeWidth(u / 2.5f);
    iconPath.reset();
    if (state == State.SAVED) {
      // For a 90 by 90 view: cx = cy = 45, r = 45, u = 15 and stroke 6, so the check runs through
      // (30,45), (40,55) and (60,35).
      iconPath.moveTo(cx - u, cy);
      iconPath.lineTo(cx - u / 3f, cy + u * 2f / 3f);
      iconPath.lineTo(cx + u, cy - u * 2f / 3f);
    } else {
      iconPath.moveTo(cx, cy - u);
      iconPath.lineTo(cx, cy + u / 2f);
      // Each moveTo starts a separate subpath: first the two arms of the arrowhead meeting at the
      // shaft's tip, then the line below.
      iconPath.moveTo(cx - u * 2f / 3f, cy - u / 6f);
      iconPath.lineTo(cx, cy + u / 2f);
      iconPath.lineTo(cx + u * 2f / 3f, cy - u / 6f);
      iconPath.moveTo(cx - u, cy + u);
      iconPath.lineTo(cx + u, cy + u);
    }
    canvas.drawPath(iconPath, iconPaint);
  }
}
