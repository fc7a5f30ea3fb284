/*
 * Gives the dissolve its timing: both durations are half the slide duration capped at 1400, so the
 * fade fills the whole overlap.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

/**
 * Fades enteringObject from alpha 0 to 1 over the transition, starting at its first frame, while
 * both objects keep moving.
 */
public class DissolveTransition extends CustomTransition {
  public static DissolveTransition instance = new DissolveTransition();

  private DissolveTransition() {
    super("dissolve:", R.drawable.transition_dissolve);
    setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_IMMEDIATELY);
  }

  @Override
  public int getTransitionDuration(int duration) {
    return getOverlapDuration(duration);
  }

  @Override
  public int getOverlapDuration(int duration) {
    // 2000 gives 1000, and 4000 gives 1400.
    return MathF.minInt(1400, (int) (duration * 0.5f));
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject,
      GlScriptObject enteringObject, int duration, int bgColor, Random r) {
    int transitionDuration = getTransitionDuration(duration);
    int start = enteringObject.getStartFrame();
    // Keyframes at start and start + transitionDuration; exitingObject gets none, so only
    // enteringObject changes.
    enteringObject.addAlphaKeyframe(start, 0);
    enteringObject.addAlphaKeyframe(start + transitionDuration, 1);
  }

}
