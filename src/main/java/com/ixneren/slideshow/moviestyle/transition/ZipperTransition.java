/*
 * Reveals the entering slide as six vertical strips that slide in vertically one after another
 * while the exiting slide keeps moving. Strip start times are spread evenly over the first half of
 * the transition. Every strip travels for the same time and then rests until the end, when the
 * hidden original entering object turns opaque.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class ZipperTransition extends CustomTransition {
  public static ZipperTransition instance = new ZipperTransition();
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

  private ZipperTransition() {
    super("zipper", R.drawable.transition_zipper);
    setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  private static int stepOffset(int duration, int n, int i) {
    // duration - duration / 2 is half the duration rounded up, divided evenly across indices 0 to
    // n - 1; n must be at least 2. Example: duration 1000 and n 6 give 0, 100, 200, 300, 400, 500.
    return (duration - duration / 2) * i / (n - 1);
  }

  private int computeDuration(int plannedTransitionDurationMs) {
    // A third of the planned length, capped at 1000. Example: 1800 gives 600.
    return Math.min(1000, plannedTransitionDurationMs / 3);
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject,
                                 GlScriptObject enteringObject, int plannedTransitionDurationMs, int bgColor, Random r) {
    int duration = computeDuration(plannedTransitionDurationMs);
    int n = 6;

    int exitOffsetLast = stepOffset(duration, n, n - 1);
    // This is the travel time shared by all strips: duration minus the last strip's offset, or
    // half the duration rounded down. Example: 1000 gives 500.
    int exitingEndOffset = duration - exitOffsetLast;
    float delta = 1f / n;

    int startFrame = enteringObject.getStartFrame();
    for (int i = 0; i < n; i++) {
      int exitOffset = stepOffset(duration, n, i);
      // Strip centre in clip x. Example: i = 0 gives -1 + 0.5 × (1/6) × 2, about -0.833.
      float middle = -1f + (i + 0.5f) * delta * 2;

      // Slices come in alternately from below and from above
      float yIn = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(i % 2 == 0 ? -2 : 2, enteringObject.getAspectRatio(context));

      // Each strip appears at its offset and lasts until the transition ends.
      GlScriptObject slice = enteringObject.cloneWithRange(startFrame + exitOffset, duration - exitOffset);
      script.appendObject(slice);
      slice.setClipRect(delta * i, 0f, delta * (i + 1), 1f);
      slice.setPositionRangeWithInterpolator(middle, yIn, middle, 0, decelerateInterpolator);
      // This keyframe pins the strip at rest once exitingEndOffset has passed, so it decelerates
      // into place and then holds. Example: duration 1000 and i = 0 land at 500 and hold to 1000.
      slice.addPositionKeyframeWithInterpolator(startFrame + exitOffset + exitingEndOffset, middle, 0, decelerateInterpolator);
      // Combined with the clip to one sixth of the width, scaling by one sixth shows just that
      // strip at its own size around middle.
      slice.setScaleX(delta);
      slice.setAlpha(1f);
    }

    // The original stays invisible until the last frame and then replaces the assembled strips.
    enteringObject.addAlphaKeyframe(startFrame, 0f);
    enteringObject.addAlphaKeyframe(startFrame + duration - 1, 0f);
    enteringObject.addAlphaKeyframe(startFrame + duration, 1f);
  }

  @Override
  public int getTransitionDuration(int plannedTransitionDurationMs) {
    return computeDuration(plannedTransitionDurationMs);
  }

  @Override
  public int getOverlapDuration(int plannedTransitionDurationMs) {
    return computeDuration(plannedTransitionDurationMs);
  }
}
