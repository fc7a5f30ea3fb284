/*
 * Builds a flash transition that collapses into one random point and grows out of it. With no
 * exiting object, the entering object grows from zero scale at that point to full size at the
 * centre over the whole window. Otherwise a clone of the exiting object shrinks into the point
 * over the first half, while the entering object is held at zero scale. The entering object then
 * grows from the point to full size in the second half. The overlap is 0, so the transition starts
 * on the entering object's first frame.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class FlashTransition extends CustomTransition {

  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  public static FlashTransition instance = new FlashTransition();
  
  private FlashTransition() {
    super("flash", R.drawable.transition_flash);
    setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }


  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript glScript,
      GlScriptObject exitingObject, GlScriptObject enteringObject,
      int transitionDuration, int bgColor, Random random) {
    int frame = enteringObject.getStartFrame();
    int duration = getDuration(transitionDuration);
    int end = frame + duration;

    // Random point the objects shrink into and grow out of
    float x = GlAnimatedMovieScriptUtil.toClipCoordinateX(0.1f + 0.8f * random.nextFloat());
    // Both random picks fall between 0.1 and 0.9 before conversion, which keeps the point off the
    // edges. y is converted using the entering object's aspect ratio.
    float y = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.1f + 0.8f * random.nextFloat(), enteringObject.getAspectRatio(context));

    
    if (exitingObject == null) {
      enteringObject.addScaleXKeyframeWithInterpolator(frame, 0.0f, accelerateInterpolator);
      enteringObject.addScaleXKeyframeWithInterpolator(end, 1.0f, accelerateInterpolator);
      enteringObject.addPositionKeyframeWithInterpolator(frame, x, y, accelerateInterpolator);
      enteringObject.addPositionKeyframeWithInterpolator(end, 0.0f, 0.0f, accelerateInterpolator);
    } else {
      int halfDuration = duration / 2;      
      // Clone of the exiting object, limited to the first half of the window.
      GlScriptObject clip = exitingObject.cloneWithRange(frame, halfDuration);
      glScript.appendObject(clip);
      // Starts from the clone's current scale and position, so the shrink continues from how the
      // exiting object looked at that frame.
      float startingScale = clip.getScaleX(frame);
      clip.setScaleXRangeWithInterpolator(startingScale, 0, decelerateInterpolator);
      
      Point2F position = clip.getPosition(frame);
      clip.setPositionRangeWithInterpolator(position.x, position.y, x, y, decelerateInterpolator);
      // Zero scale at both the start and the midpoint keeps the entering object invisible while
      // the clone shrinks; e.g. a duration of 800 holds it at zero until frame + 400.
      enteringObject.addScaleXKeyframeWithInterpolator(frame, 0.0f, accelerateInterpolator);
      enteringObject.addScaleXKeyframeWithInterpolator(frame + halfDuration, 0, accelerateInterpolator);
      enteringObject.addScaleXKeyframeWithInterpolator(end, 1.0f, accelerateInterpolator);
      enteringObject.addPositionKeyframeWithInterpolator(frame + halfDuration, x, y, accelerateInterpolator);
      enteringObject.addPositionKeyframeWithInterpolator(end, 0.0f, 0.0f, accelerateInterpolator);
    }
    
  }

  @Override
  public int getTransitionDuration(int suggestedDuration) {
    return getDuration(suggestedDuration);
  }

  private int getDuration(int transitionDuration) {
    // A fifth of the suggested duration, capped at 1000; e.g. 3000 gives 600 and 8000 gives 1000.
    return MathF.minInt((int)(transitionDuration * 0.2),1000);
  }
  
  @Override
  public int getOverlapDuration(int suggestedDuration) {
    return 0;
  }
}
