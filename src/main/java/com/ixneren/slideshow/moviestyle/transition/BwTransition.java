/*
 * Fades the exiting picture to black and white and brings the entering picture in from black and
 * white back to color. The transition and overlap both last half the slide duration, capped at
 * 8000 frames. Example with 1500 frames: the exiting picture is gray by +375 and the entering one
 * stays invisible until +500. The entering picture is fully visible by +750 and in full color by
 * +1500.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.ColorMatrix;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.VideoFilterFactory;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class BwTransition extends CustomTransition {
  public static BwTransition instance = new BwTransition();
  
  private BwTransition() {
    super("bw:", R.drawable.transition_bw);
    setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_IMMEDIATELY);
  }
  
  private int clampedDuration(int duration) {
    final int MAX_DURATION = 8000;
    return MathF.minInt(MAX_DURATION, (int)(0.5f*duration));
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject, GlScriptObject enteringObject, int duration, int bgColor, Random random) {

    int transitionDuration = clampedDuration(duration);
    
    int transitionStartFrame = enteringObject.getStartFrame();
    
    // A default ColorMatrix is the identity, so it leaves colors unchanged.
    ColorMatrix normalMatrix = new ColorMatrix();
    ColorMatrix bwMatrix = VideoFilterFactory.getFilterMatrix(VideoFilterFactory.VideoFilter.B_W.name());
    
    // Without an exiting picture, the entering one is visible from the start and only its color
    // fades.
    if (exitingObject!=null) {
      exitingObject.addColorMatrixKeyframe(transitionStartFrame, normalMatrix);
      exitingObject.addColorMatrixKeyframe(transitionStartFrame + transitionDuration/4, bwMatrix);
      exitingObject.addColorMatrixKeyframe(transitionStartFrame + transitionDuration/2, bwMatrix);
      enteringObject.addAlphaKeyframe(transitionStartFrame, 0f);
      enteringObject.addAlphaKeyframe(transitionStartFrame + transitionDuration/3, 0f);
      enteringObject.addAlphaKeyframe(transitionStartFrame + transitionDuration/2, 1f);
    }
    // The range plus the two keyframes keep the entering picture in black and white until the
    // halfway point, then restore its color by the end.
    enteringObject.setColorMatrixRange(bwMatrix, normalMatrix);
    enteringObject.addColorMatrixKeyframe(transitionStartFrame+transitionDuration/2, bwMatrix);
    enteringObject.addColorMatrixKeyframe(transitionStartFrame+transitionDuration, normalMatrix);
  }
  
  @Override
  public int getTransitionDuration(int duration) {
    return clampedDuration(duration);
  }

  @Override
  public int getOverlapDuration(int duration) {
    return clampedDuration(duration);
  }
}
