/*
 * Builds the curtain effect only from clipped clones of exitingObject appended to the script.
 * exitingObject does not move, enteringObject gets no keyframes here and starts moving at once,
 * and there is no overlap. applyTransition caps the duration with clampDuration, the same cap
 * getTransitionDuration reports, so both agree on the length.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

/**
 * Slices exitingObject into four vertical stripes. The inner pair slides one stripe outward over
 * the first half, and the outer pair holds until the midpoint and then does the same.
 */
public class CurtainsTransition extends CustomTransition {
  public static CurtainsTransition instance = new CurtainsTransition();

  private CurtainsTransition() {
    super("curatins", R.drawable.transition_curtains);
    setExitingMovement(ExitingObjectMovement.DO_NOT_MOVE);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_IMMEDIATELY);
  }

  private int clampDuration(int duration) {
    // Caps the duration at 1000: 2400 gives 1000, and 600 stays 600.
    return Math.min(1000, duration);
  }

  @Override
  public int getTransitionDuration(int duration) {
    return clampDuration(duration);
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script,
      GlScriptObject exitingObject, GlScriptObject enteringObject, int duration, int bgColor, Random r) {
    // Returns without changes when exitingObject is null.
    if (exitingObject == null) {
      return;
    }

    int start = enteringObject.getStartFrame();
    // With 1000, halfDuration is 500. An odd value rounds down, so 999 gives 499 and the outer
    // clones last 998.
    duration = clampDuration(duration);
    int halfDuration = duration / 2;

    final int divisions = 4;

    final float stripeWidth = 1f / divisions;

    // i = 1 handles the inner stripes (bands 1 and 2), with no delay and clones lasting
    // halfDuration. i = 0 handles the outer stripes (bands 0 and 3), which last 2 * halfDuration
    // and are held until start + halfDuration.
    for (int i = 1; i >= 0; i--) {
      int startDelay = (1 - i) * halfDuration;

      GlScriptObject left = exitingObject.cloneWithRange(start, halfDuration + startDelay);
      script.appendObject(left);
      left.setScaleX(stripeWidth);

      float leftInStartX = GlAnimatedMovieScriptUtil.toClipCoordinateX((i + 0.5f) * stripeWidth);
      float leftOutStartX = GlAnimatedMovieScriptUtil.toClipCoordinateX((i - 0.5f) * stripeWidth);
      // Each clone is clipped to one quarter-wide band, scaled to a quarter of the width, and
      // centered on that band. For i = 1 the band is 0.25 to 0.5, moving from center 0.375 to
      // 0.125, one stripe to the left.
      left.setClipRect(i * stripeWidth, 0, (i + 1) * stripeWidth, 1);

      left.setPositionRange(leftInStartX, 0, leftOutStartX, 0);
      // Pins the starting position at start + startDelay, so the outer stripes stay put through
      // the first half.
      left.addPositionKeyframe(start + startDelay, leftInStartX, 0);

      GlScriptObject right = exitingObject.cloneWithRange(start, halfDuration + startDelay);
      script.appendObject(right);
      right.setScaleX(stripeWidth);

      // The right band index is divisions - 1 - i, mirroring the left one: for i = 1 it is band
      // 0.5 to 0.75, moving from 0.625 to 0.875.
      float rightInEndX = GlAnimatedMovieScriptUtil.toClipCoordinateX((divisions - 1 - i + 0.5f)
          * stripeWidth);
      float rightOutEndX =
          GlAnimatedMovieScriptUtil.toClipCoordinateX(((divisions - 1 - i) + 1.5f) * stripeWidth);
      right.setClipRect((divisions - 1 - i) * stripeWidth, 0, (divisions - i) * stripeWidth, 1);

      right.setPositionRange(rightInEndX, 0, rightOutEndX, 0);
      right.addPositionKeyframe(start + startDelay, rightInEndX, 0);
    }
  }

  @Override
  public int getOverlapDuration(int duration) {
    return 0;
  }

}
