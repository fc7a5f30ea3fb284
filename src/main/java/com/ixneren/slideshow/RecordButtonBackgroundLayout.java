/*
 * Animates a red backdrop behind the record button. setState stamps the time of each real state
 * change and invalidates. onDraw then redraws itself each frame while the transition runs. Going
 * ACTIVE, a centred circle grows over 700 ms until it covers the view, and afterwards the whole
 * rect is filled. Going STOPPED, the circle shrinks over 400 ms and then nothing is drawn.
 * onSizeChanged supplies the centre and the radius that reaches the corners.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.ixneren.common.math.Range2F;

public class RecordButtonBackgroundLayout extends RelativeLayout {
  public enum State {
    ACTIVE,
    STOPPED
  }
  private static int activeDurationMs = 700;
  private static int stoppedDurationMs = 400;
  private static Interpolator interpolator = new DecelerateInterpolator();

  /**
   * Set only by onSizeChanged, so they stay 0 until the view has been laid out.
   */
  private float centerX;
  private float centerY;
  private float maxRadius;
  /**
   * Starts at 0, so before any setState the elapsed time is huge and the STOPPED branch draws
   * nothing.
   */
  private long stateChangeTimeMillis;
  private Paint paint;

  private State state = State.STOPPED;

  public RecordButtonBackgroundLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    setWillNotDraw(false);

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    paint.setColor(0xfff44336);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    long currentTime = System.currentTimeMillis();

    // Time since the last real state change. It picks between the finished-state fill and the
    // running transition.
    long dt = currentTime - stateChangeTimeMillis;
    int durationMs = state == State.ACTIVE ? activeDurationMs : stoppedDurationMs;

    // Once the transition is over, ACTIVE fills the whole view and STOPPED draws nothing, so no
    // invalidate is issued and redrawing stops.
    if (dt > durationMs) {
      if (state == State.ACTIVE) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
      }

    } else {
      // Places dt on a 0..1 scale of the current duration. For example, ACTIVE at dt 350 of 700
      // gives 0.5.
      float progress = Range2F.remap(0, durationMs, (int)dt, 0f, 1f);
      if (state == State.STOPPED) {
        // Reversing makes STOPPED start at full radius and shrink to 0.
        progress = 1f - progress;
      }

      // The default DecelerateInterpolator computes 1-(1-p)^2, so p 0.5 becomes 0.75 and the
      // circle is at three quarters of maxRadius.
      float interpolatedProgress = interpolator.getInterpolation(progress);
      float r = maxRadius * interpolatedProgress;

      canvas.drawCircle(centerX, centerY, r, paint);
      // Asks for another frame, so the circle animates until dt passes the duration.
      invalidate();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    float cx = w * 0.5f;
    float cy = h * 0.5f;

    // Half the diagonal, so the circle reaches every corner. For a 600x800 view, cx 300 and cy 400
    // give a radius of 500.
    maxRadius = (float)Math.sqrt(cx * cx + cy * cy);
    centerX = cx;
    centerY = cy;
  }

  public void setState(State state) {
    // Setting the same state again does not restart the animation.
    if (this.state != state) {
      this.state = state;
      stateChangeTimeMillis = System.currentTimeMillis();
      invalidate();
    }
  }
}
