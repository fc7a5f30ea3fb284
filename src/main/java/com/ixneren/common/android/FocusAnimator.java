package com.ixneren.common.android;

import android.os.SystemClock;

/**
 * Turns the covers of a {@link CoverFlowView} when the focus moves: the newly focused cover turns
 * from its side pose to face the viewer ({@link #currentPose}) while the cover that had the focus,
 * {@link #target}, turns away to the side ({@link #targetPose}).
 */
class FocusAnimator {
  private static final long DURATION_MS = 250;
  private static final float SIDE_ROTATION = 70f;
  private static final float SIDE_SCALE = 0.85f;

  /**
   * Rotation about Y in degrees, scale, and horizontal offset in pixels from the cover's resting
   * place.
   */
  static class Pose {
    float rotation;
    float scale = 1f;
    float offsetX;
  }

  private final CoverFlowView view;
  final Pose currentPose = new Pose();
  final Pose targetPose = new Pose();
  boolean settled = true;
  /**
   * Index of the cover that had the focus before the last change, or -1.
   */
  int target = -1;
  private long startTime;
  private int direction;
  private float startOffsetX;

  FocusAnimator(CoverFlowView view) {
    this.view = view;
  }

  void startAnimation(int newIndex, int oldIndex) {
    target = oldIndex;
    direction = newIndex > oldIndex ? 1 : -1;
    // Both covers keep the place they had on screen when the focus changed, and glide from there.
    startOffsetX = direction * (view.itemWidth - view.itemSpacing) / 2f;
    startTime = SystemClock.uptimeMillis();
    settled = false;
    setPoses(0f);
  }

  void update() {
    if (settled) {
      return;
    }
    float t = (SystemClock.uptimeMillis() - startTime) / (float) DURATION_MS;
    if (t >= 1f) {
      t = 1f;
      settled = true;
    }
    setPoses(CoverFlowView.decelerateInterpolator.getInterpolation(t));
  }

  private void setPoses(float progress) {
    currentPose.rotation = -SIDE_ROTATION * direction * (1f - progress);
    currentPose.scale = SIDE_SCALE + (1f - SIDE_SCALE) * progress;
    currentPose.offsetX = startOffsetX * (1f - progress);
    targetPose.rotation = SIDE_ROTATION * direction * progress;
    targetPose.scale = 1f - (1f - SIDE_SCALE) * progress;
    targetPose.offsetX = startOffsetX * (1f - progress);
  }

  /**
   * True when no focus change is under way. The callers draw the focused cover flat in that case,
   * so the answer is that of {@link #settled}.
   */
  boolean isSettled() {
    return settled;
  }

  void cancel() {
    settled = true;
    target = -1;
  }
}
