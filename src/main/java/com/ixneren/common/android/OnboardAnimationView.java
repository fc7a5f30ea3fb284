/*
 * Base view holding a 2 dp white stroke paint and the animation start time. The first draw after
 * creation, or after a size change, sets the start 500 ms in the future. Subclasses measure
 * elapsed time against getAnimationStartTime.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base view for onboard animations.
 */
public class OnboardAnimationView extends View {

  private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private float strokeWidth;
  /**
   * 0 means not started; onDraw sets it and onSizeChanged clears it.
   */
  private long animationStartTime;

  public OnboardAnimationView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initStrokePaint(context);
  }

  private void initStrokePaint(Context context){
    strokeWidth = UnitsHelper.dpToPx(context,2f);
    strokePaint.setColor(Color.WHITE);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(strokeWidth);

  }

  protected long getAnimationStartTime() {
    return animationStartTime;
  }

  protected Paint getStrokePaint() {
    return strokePaint;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Subclass onDraw calls super first, so the start time is set before it is read.
    if (animationStartTime == 0){
      // start the animation half a second after the first draw
      animationStartTime = System.currentTimeMillis() + 500;
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // restart animation from zero when the size changes
    animationStartTime = 0;
  }
}
