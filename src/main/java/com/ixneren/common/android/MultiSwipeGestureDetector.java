/*
 * Tracks up to ten simultaneous finger swipes from raw MotionEvents and reports each one to a
 * listener. onTouchEvent sends down, move, up and cancel actions to a Swipe slot indexed by
 * pointer id. A slot is started on down and updated on move. It is finished either when its finger
 * lifts or, during a move, once it has been active for swipeTimeout milliseconds. Each finished
 * swipe is reported once through onSwipe with its start point, last point and duration.
 */
package com.ixneren.common.android;

import android.view.MotionEvent;

public class MultiSwipeGestureDetector {

  public interface OnGestureListener {
    public void onSwipe(int pointerId, float startX, float startY, float endX, float endY,
        int durationMs);
    public void onSwipeStart(int pointerId, float startX, float startY);
  }

  private final OnGestureListener listener;
  /**
   * Milliseconds after which a still-active swipe is ended and reported on the next move event,
   * even though the finger is still down.
   */
  private int swipeTimeout = 600;
  /**
   * One slot per pointer id; ids of 10 or more are ignored by the down, move and up handlers.
   */
  private Swipe[] swipes = new Swipe[10];

  private static class Swipe {
    private float startX, startY, lastX, lastY;
    private long startTime;
    private boolean active;
    private int duration;

    private void begin(float x, float y) {
      active = true;
      startTime = System.currentTimeMillis();
      startX = lastX = x;
      startY = lastY = y;
    }
    private void move(float x, float y) {
      lastX = x;
      lastY = y;
    }
    private void lift(float x, float y) {
      lastX = x;
      lastY = y;
      end();
    }
    /**
     * Ending clears active, so a swipe already reported by the timeout is not reported again when
     * its finger lifts.
     */
    private void end() {
      duration = (int) (System.currentTimeMillis() - startTime);
      active = false;
    }
  }

  public MultiSwipeGestureDetector(OnGestureListener listener) {
    this.listener = listener;
    for (int i = 0; i < swipes.length; i++) {
      swipes[i] = new Swipe();
    }
  }

  private void dispatchSwipe(int pointerId) {
    Swipe s = swipes[pointerId];
    listener.onSwipe(pointerId, s.startX, s.startY, s.lastX, s.lastY, s.duration);
  }

  public boolean onTouchEvent(MotionEvent e) {

    switch (e.getAction() & MotionEvent.ACTION_MASK) {
    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_POINTER_DOWN: {
      // For ACTION_DOWN the index bits are zero, so the first pointer is used; for
      // ACTION_POINTER_DOWN they select the finger that went down.
      final int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
          MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      final int pointerId = e.getPointerId(pointerIndex);
      if (pointerId < swipes.length) {
        Swipe s = swipes[pointerId];
        s.begin(e.getX(pointerIndex), e.getY(pointerIndex));
        listener.onSwipeStart(pointerId, s.startX, s.startY);
      }
    }
      break;
    case MotionEvent.ACTION_MOVE: {
      for (int i = 0; i < e.getPointerCount(); i++) {
        final int pointerId = e.getPointerId(i);
        if (pointerId >= 0 && pointerId < swipes.length &&
            swipes[pointerId].active) {
          swipes[pointerId].move(e.getX(i), e.getY(i));
        }
      }

      long now = System.currentTimeMillis();
      // Example: a down at 0 ms and a move at 650 ms end the swipe with a duration of about 650
      // and call onSwipe at that point, before the finger lifts.
      for (int i = 0; i < swipes.length; i++) {
        Swipe s = swipes[i];
        if (s.active && (now - s.startTime) >= swipeTimeout) {
          swipes[i].end();
          dispatchSwipe(i);
        }
      }

      return true;
    }

    case MotionEvent.ACTION_POINTER_UP:
    case MotionEvent.ACTION_UP: {
      final int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
          MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      final int pointerId = e.getPointerId(pointerIndex);
      if (pointerId < swipes.length && swipes[pointerId].active) {
        swipes[pointerId].lift(e.getX(pointerIndex), e.getY(pointerIndex));
        dispatchSwipe(pointerId);
      }
      return true;
    }

    // Cancel drops every active swipe without reporting it, then returns false like unhandled
    // actions.
    case MotionEvent.ACTION_CANCEL:
      for (Swipe s : swipes) {
        s.active = false;
      }
      // fall through
    default:
      return false;
    }

    // Reached only by the down cases, which break out of the switch.
    return true;
  }
}
