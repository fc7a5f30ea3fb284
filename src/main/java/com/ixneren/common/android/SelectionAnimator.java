package com.ixneren.common.android;

import android.os.SystemClock;

/**
 * The tap on a {@link CoverFlowView}'s focused cover: the cover splits from its reflection and
 * closes again, and {@link #finished} is set for the one frame in which it ends.
 */
class SelectionAnimator {
  private static final long DURATION_MS = 400;

  private final CoverFlowView view;
  private boolean running;
  private long startTime;
  boolean finished;

  SelectionAnimator(CoverFlowView view) {
    this.view = view;
  }

  void start() {
    startTime = SystemClock.uptimeMillis();
    running = true;
    finished = false;
    view.invalidate();
  }

  void reset() {
    running = false;
    finished = false;
  }

  void update() {
    finished = false;
    if (running && SystemClock.uptimeMillis() - startTime >= DURATION_MS) {
      running = false;
      finished = true;
    }
  }

  boolean isDone() {
    return !running;
  }

  /**
   * 0 at the start, 1 halfway, 0 again at the end.
   */
  float getProgress() {
    float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) DURATION_MS);
    float upAndDown = t < 0.5f ? t * 2 : 2 - t * 2;
    return CoverFlowView.accelerateDecelerateInterpolator.getInterpolation(upAndDown);
  }
}
