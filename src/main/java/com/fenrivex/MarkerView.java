/*
 * A focusable image view that passes touch, focus and key input to one MarkerListener, which does
 * all the moving; with no listener set, touches and keys fall back to ImageView's own handling.
 */
package com.fenrivex;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A draggable marker handle of the sound editor. Touches report the finger's x on the screen, so
 * the marker's own moves don't disturb them; DPAD left and right move it in steps that grow while
 * the key is held.
 */
public class MarkerView
  extends ImageView
{
  public interface MarkerListener
  {
    void markerTouchStart(MarkerView marker, float x);

    void markerTouchMove(MarkerView marker, float x);

    void markerTouchEnd(MarkerView marker);

    void markerFocus(MarkerView marker);

    void markerMoveBack(MarkerView marker, int step);

    void markerMoveForward(MarkerView marker, int step);

    void markerEnter(MarkerView marker);

    void markerKeyUp();
  }

  private MarkerListener listener;

  public MarkerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // Without focus the view would get no DPAD keys and no onFocusChanged calls.
    setFocusable(true);
  }

  public void setListener(MarkerListener listener)
  {
    this.listener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (listener == null) {
      return super.onTouchEvent(event);
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Gaining focus here calls markerFocus before markerTouchStart.
        requestFocus();
        listener.markerTouchStart(this, event.getRawX());
        break;
      case MotionEvent.ACTION_MOVE:
        listener.markerTouchMove(this, event.getRawX());
        break;
      case MotionEvent.ACTION_UP:
        listener.markerTouchEnd(this);
        break;
    }
    // Every action is consumed, so the rest of the gesture keeps coming here; actions other than
    // down, move and up get no callback.
    return true;
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
  {
    if (gainFocus && listener != null) {
      listener.markerFocus(this);
    }
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (listener != null) {
      // The first press gives a step of 1; the fifth auto-repeat, with a repeat count of 5, gives
      // 6.
      int step = 1 + event.getRepeatCount();
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
          listener.markerMoveBack(this, step);
          return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          listener.markerMoveForward(this, step);
          return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
          listener.markerEnter(this);
          return true;
      }
    }
    // Other keys, or any key with no listener, go to ImageView.
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if (listener != null) {
      // Called on the release of any key, not only the DPAD keys handled in onKeyDown.
      listener.markerKeyUp();
    }
    return super.onKeyUp(keyCode, event);
  }
}
