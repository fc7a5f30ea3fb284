/*
 * Runs a zoom-and-spin transition. The exiting slide zooms to 15 times its scale, spins to 200
 * degrees and fades out during the first 60% of the transition. The entering slide stays hidden
 * until 40% in, then shrinks from 10 times to normal size, spins from 160 to 360 degrees and fades
 * in. With no exiting slide, the entering effect alone spans the whole duration. The reported
 * overlap is the exiting slide's share of the transition.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class ZoomAndRotateTransition extends CustomTransition {
  public static ZoomAndRotateTransition instance = new ZoomAndRotateTransition();
  private Interpolator accelerateInterpolator = new AccelerateInterpolator();
  private Interpolator decelerateInterpolator = new DecelerateInterpolator();

  private ZoomAndRotateTransition() {
    super("zoomAndRotate", R.drawable.transition_zoom_and_rotate);
    setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);

  }

  private int computeDuration(int plannedTransitionDurationMs) {
    // 20% of the planned length, capped at 1000. Example: 2500 gives 500, and 6000 gives 1200,
    // which is capped to 1000.
    return MathF.minInt(1000, (int)(plannedTransitionDurationMs * 0.2f));
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject,
                                 GlScriptObject enteringObject, int plannedTransitionDurationMs,
                                 int bgColor, Random r) {
    int startFrame = enteringObject.getStartFrame();
    int duration = computeDuration(plannedTransitionDurationMs);

    int endFrame = startFrame + duration;

    if (exitingObject == null) {
      // first slide in slideshow case
      enteringObject.addAlphaKeyframe(startFrame, 0f);
      enteringObject.addAlphaKeyframeWithInterpolator(endFrame, 1f, decelerateInterpolator);

      enteringObject.addScaleXKeyframe(startFrame, 10);
      enteringObject.addScaleXKeyframeWithInterpolator(endFrame, 1f, decelerateInterpolator);

      enteringObject.addRotationZKeyframe(startFrame, 160f);
      // 360 and 0 are the same orientation, so snapping back on the last frame is invisible but
      // leaves the slide's angle at 0 afterwards.
      enteringObject.addRotationZKeyframeWithInterpolator(endFrame - 1, 360f, decelerateInterpolator);
      enteringObject.addRotationZKeyframe(endFrame, 0f);
    } else {

      // For duration 500, the exiting slide is gone at 300 and the entering one appears at 200, so
      // both are visible between 200 and 300.
      int exitingEndFrame = startFrame + (int) (0.6f * duration);

      int enteringTransparentUntil = startFrame + (int) (0.4f * duration);

      // exiting
      exitingObject.addAlphaKeyframe(startFrame, 1f);
      exitingObject.addAlphaKeyframeWithInterpolator(exitingEndFrame, 0f, accelerateInterpolator);

      // The exiting slide zooms out from the scale it is frozen at when the transition starts.
      exitingObject.addScaleXKeyframe(startFrame + 1, exitingObject.getScaleX(startFrame));
      exitingObject.addScaleXKeyframeWithInterpolator(exitingEndFrame, 15, accelerateInterpolator);

      exitingObject.addRotationZKeyframe(startFrame, 0f);
      exitingObject.addRotationZKeyframeWithInterpolator(exitingEndFrame, 200f, accelerateInterpolator);

      // entering
      enteringObject.addAlphaKeyframe(startFrame, 0f);
      // Two zero-alpha keyframes keep the entering slide invisible until the 40% mark before
      // fading in.
      enteringObject.addAlphaKeyframe(enteringTransparentUntil, 0f);
      enteringObject.addAlphaKeyframeWithInterpolator(endFrame, 1f, decelerateInterpolator);

      enteringObject.addScaleXKeyframe(enteringTransparentUntil, 10);
      enteringObject.addScaleXKeyframeWithInterpolator(endFrame, 1f, decelerateInterpolator);

      // The spin starts at the 40% mark, when the slide becomes visible, so no rotation happens
      // while it is hidden.
      enteringObject.addRotationZKeyframe(enteringTransparentUntil, 160f);
      enteringObject.addRotationZKeyframeWithInterpolator(endFrame - 1, 360f, decelerateInterpolator);
      enteringObject.addRotationZKeyframe(endFrame, 0f);
    }
  }

  @Override
  public int getTransitionDuration(int plannedTransitionDurationMs) {
    return computeDuration(plannedTransitionDurationMs);
  }

  @Override
  public int getOverlapDuration(int plannedTransitionDurationMs) {
    // 60% of the transition, matching the exiting slide's 0.6 × duration lifetime. Example: 500
    // gives 300.
    return (int) (computeDuration(plannedTransitionDurationMs) * 0.6f);
  }
}
