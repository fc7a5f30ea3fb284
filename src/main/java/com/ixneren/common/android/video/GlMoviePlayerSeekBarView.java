/*
 * Draws a progress track with an optional round thumb along the bottom of the view, and turns
 * horizontal touches into a progress value in 0..1. A paused/playing state drives a short
 * animation factor. With showSliderOnPause set, pausing grows the thumb over 160 ms and playing
 * shrinks it over 200 ms, and onDraw keeps invalidating until the animation ends. Touches are
 * ignored while playing; while paused, a drag moves the thumb and reports the new progress to the
 * OnSeekBarChangeListener. setProgress updates the bar without notifying the listener, so progress
 * set from code is not echoed back as a user seek.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.Colors;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;

/**
 * Offers controls for displaying and interacting with movie progress.
 */
public class GlMoviePlayerSeekBarView extends View {
  enum MovieState {
    PAUSED, PLAYING
  }

  public interface OnSeekBarChangeListener {
    void onProgressChanged(float newProgress);

    void onStartTrackingTouch();

    void onStopTrackingTouch();
  }

  private MovieState movieState = MovieState.PAUSED;
  /**
   * Zero means no animation: onDraw then treats the transition as already finished.
   */
  private long stateChangeTime = 0;

  /**
   * Pixel size of the thumb's touch box and of its fully shown diameter.
   */
  private int thumbWidth;
  private float thumbRadius;
  private float thumbInnerRadius;
  private float activeTrackHeight;
  private float idleTrackHeight;
  private int accentColor;
  private Paint paint;

  private float progress = 0;
  private boolean dragging = false;
  /**
   * Distance from the thumb box's left edge to the finger, kept during a drag so the thumb doesn't
   * jump under the finger.
   */
  private float dragOffset;
  private boolean showSliderOnPause;

  private OnSeekBarChangeListener seekBarListener;

  public GlMoviePlayerSeekBarView(Context context) {
    super(context);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    initDimensions(context);
  }

  private void initDimensions(Context context) {
    thumbWidth = (int) UnitsHelper.dpToPx(context, 48);
    thumbRadius = UnitsHelper.dpToPx(context, 18);
    thumbInnerRadius = UnitsHelper.dpToPx(context, 6);
    activeTrackHeight = UnitsHelper.dpToPx(context, 3);
    idleTrackHeight = UnitsHelper.dpToPx(context, 6);

    accentColor = Colors.getAccentColor(context);
  }


  private void updateProgress(float newProgress, boolean notify) {
    // Clamps to 0..1, then snaps values within 0.005 of an end to that end (0.996 becomes 1.0,
    // 0.003 becomes 0.0), so a drag can reach the exact ends.
    progress = Range2F.clampFloat(newProgress, 0, 1);
    if (progress >= 0.995) {
      progress = 1.0f;
    } else if (progress <= 0.005f) {
      progress = 0.0f;
    }

    invalidate();

    if (notify && seekBarListener != null) {
      seekBarListener.onProgressChanged(progress);
    }
  }

  public void applyMovieState(MovieState to, boolean animate) {
    if (movieState == to) {
      return;
    }

    movieState = to;

    // A zero width means the view isn't laid out yet, so the change is applied without animation.
    if (animate && getWidth() > 0) {
      stateChangeTime = System.currentTimeMillis();
    } else {
      stateChangeTime = 0;
    }
    invalidate();
  }



  public float getProgress() {
    return progress;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    long currentTime = System.currentTimeMillis();
    float stateFactor = 0;

    if (showSliderOnPause) {
      if (movieState == MovieState.PAUSED) {
        final int durationMs = 160;
        // Example: paused 80 ms ago gives timeSinceChangeMs 80 and stateFactor 0.5; invalidate()
        // schedules another frame until 160 ms have passed.
        int timeSinceChangeMs = stateChangeTime == 0 ? durationMs : (int) (currentTime - stateChangeTime);
        if (timeSinceChangeMs < durationMs) {
          stateFactor = Range2F.remap(0f, durationMs, timeSinceChangeMs, 0, 1);
          invalidate();
        } else {
          stateFactor = 1.0f;
        }
      } else if (movieState == MovieState.PLAYING) {
        final int durationMs = 200;
        int timeSinceChangeMs = stateChangeTime == 0 ? durationMs : (int) (currentTime - stateChangeTime);
        if (timeSinceChangeMs < durationMs) {
          stateFactor = Range2F.remap(0f, durationMs, timeSinceChangeMs, 1, 0);
          invalidate();
        } else {
          stateFactor = 0f;
        }
      }
    }

    // The thumb diameter scales with stateFactor, and the track is inset by its radius on each
    // side so the thumb's centre stays inside the view.
    float diameter = thumbWidth * stateFactor;
    float radius = 0.5f * diameter;

    float progressWidth = (getWidth() - diameter) * progress;
    // With no thumb the track is drawn at the thicker idle height; once the thumb shows, it thins
    // to the active height.
    float activeHeight = diameter == 0 ? idleTrackHeight : activeTrackHeight;
    // Moves the track centre from hugging the bottom edge at factor 0 to half a thumb width above
    // it at factor 1; with height 100 and thumbWidth 48, that is 97 with the 6 px idle track and
    // 76 at factor 1.
    float centerY =
        Range2F.remap(0f, 1f, stateFactor, getHeight() - activeHeight * 0.5f, getHeight() - thumbWidth * 0.5f);

    // inactive track
    paint.setColor(0xd0808080);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(radius, centerY - activeHeight * 0.5f, getWidth() - radius, centerY + activeHeight * 0.5f, paint);

    // active track
    paint.setColor(accentColor);
    canvas.drawRect(radius, centerY - activeHeight * 0.5f, radius + progressWidth, centerY + activeHeight * 0.5f,
        paint);

    // The thumb reuses the accent colour: a translucent outer circle, more opaque while dragging,
    // and an opaque inner dot, both scaled by stateFactor.
    if (stateFactor > 0) {
      // thumb
      if (dragging) {
        paint.setAlpha(192);
      } else {
        paint.setAlpha(128);
      }
      canvas.drawCircle(radius + progressWidth, centerY, thumbRadius * stateFactor, paint);

      paint.setAlpha(255);
      canvas.drawCircle(radius + progressWidth, centerY, thumbInnerRadius * stateFactor, paint);
    }
  }


  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false leaves the gesture unconsumed, so touches while playing can reach other
    // views.
    if (movieState == MovieState.PLAYING) {
      return false;
    }

    switch (event.getActionMasked()) {
      case (MotionEvent.ACTION_DOWN): {
          // Left edge of the thumb's touch box; progress maps over the width minus thumbWidth so
          // the box stays inside the view.
          float pixelPosition = Range2F.remap(0f, 1f, progress, 0, getWidth() - thumbWidth);

          if (seekBarListener != null) {
            // Reported on every down while paused, before any progress change.
            seekBarListener.onStartTrackingTouch();
          }
          // A touch inside the box grabs the thumb where it was pressed; otherwise progress jumps
          // to the touch point and the thumb is centred under the finger.
          if (event.getX() >= pixelPosition && event.getX() <= pixelPosition + thumbWidth) {
            dragOffset = event.getX() - pixelPosition;
          } else {
            dragOffset = thumbWidth / 2;
            // Maps x over the range of thumb centres; with width 480 and thumbWidth 48, x 240
            // gives (240 - 24) / 432 = 0.5.
            float newFactor =
                Range2F.remap(thumbWidth / 2, getWidth() - thumbWidth / 2, event.getX(), 0f, 1f);
            updateProgress(newFactor, true);

          }
          dragging = true;
          invalidate();
          break;
        }
      case (MotionEvent.ACTION_MOVE):
        if (dragging) {
          // Subtracting dragOffset turns the finger's x back into the box's left edge, the same
          // mapping used on touch down.
          float progressF =
              Range2F.remap(0f, getWidth() - thumbWidth, event.getX() - dragOffset, 0f, 1f);
          if (progressF != progress) {
            // Throttles listener calls: a change under 0.04 is skipped unless it lands exactly on
            // an end, so 0.50 to 0.52 is ignored but 0.50 to 0.55 is reported.
            if (MathF.abs(progressF - progress) >= 0.04f || progressF == 0 || progressF == 1) {
              updateProgress(progressF, true);
            }
          }
          invalidate();
        }
        break;
      case (MotionEvent.ACTION_UP):
      case (MotionEvent.ACTION_CANCEL):
        if (dragging) {
          dragging = false;
          invalidate();
          if (seekBarListener != null) {
            seekBarListener.onStopTrackingTouch();
          }
        }
        break;
    }

    // Consuming the down event is what makes the later MOVE and UP events arrive here.
    return true;
  }


  public void setAccentColor(int color) {
    accentColor = color;
    invalidate();
  }

  public void setMovieState(MovieState movieState) {
    applyMovieState(movieState, true);
  }

  public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
    this.seekBarListener = listener;
  }

  public void setProgress(float progress) {
    updateProgress(progress, false);
  }

  public void setShowSliderOnPause(boolean showSliderOnPause) {
    this.showSliderOnPause = showSliderOnPause;

  }


}
