/*
 * Builds a hinge transition: the entering object swings into place around a top corner, rotating
 * from ±90 degrees to 0 with an overshoot. Two instances cover the two corners, and
 * alternatingSetter wraps both of them in a Director.AlternatingTransitionSetter. The reported
 * transition length equals the overlap, so the whole swing happens while the exiting object keeps
 * moving.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.moviestyle.Director;

import java.util.Random;

public class HingeTransition extends CustomTransition {
  
  public static HingeTransition topLeftTransition = new HingeTransition(Corner.TOP_LEFT);
  public static HingeTransition topRightTransition = new HingeTransition(Corner.TOP_RIGHT);
  public static Director.CustomTransitionSetter alternatingSetter = new Director.AlternatingTransitionSetter(new CustomTransition[] {topLeftTransition, topRightTransition});
  
  enum Corner {
    TOP_LEFT ("hingeTL", R.drawable.transition_hinge_top_left),
    TOP_RIGHT("hingeTR", R.drawable.transition_hinge_top_right);
    
    private String name;
    private int drawableRes;
    
    private Corner(String name, int drawableRes) {
      this.name = name;
      this.drawableRes = drawableRes;
    }
  }
   
  private Corner corner;
  /**
   * One overshoot interpolator per instance, used for the swing back to 0.
   */
  private Interpolator overshootInterpolator = new OvershootInterpolator();
  
  private HingeTransition(Corner corner) {
    super(corner.name, corner.drawableRes);
    this.corner = corner; 
    setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }
  
  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript glScript,
      GlScriptObject exitingObject, GlScriptObject enteringObject,
      int transitionDuration, int bgColor, Random random) {
    int frame = enteringObject.getStartFrame();
    // The swing ends when the overlap does; e.g. a suggested 1000 ends it 300 after the start
    // frame.
    int endFrame = frame + getOverlapDuration(transitionDuration);
    
    float pivotX, pivotY;
    float initialRotation;
    
    // Both corners use a pivotY of -1, and pivotX picks the side. The left corner starts at -90
    // and the right at 90.
    switch(corner) {
    case TOP_LEFT:
      pivotX = -1;
      pivotY = -1;
      initialRotation = -90;
      break;
    case TOP_RIGHT:
      pivotX = 1;
      pivotY = -1;
      initialRotation = 90;
      break;
    // Reached only by a Corner without its own case. It pivots at pivotX 0 with no rotation.
    default:
      pivotX = 0;
      pivotY = -1;
      initialRotation = 0;
    }
    
    // Swing the entering object in around its top corner
    enteringObject.setRotationZWithPivot(initialRotation, 0, pivotX, pivotY, null);
    // Pins the starting angle at the entering object's first frame, so the overshoot interpolation
    // runs from it to 0 at endFrame.
    enteringObject.addRotationZKeyframe(frame, initialRotation);
    enteringObject.addRotationZKeyframeWithInterpolator(endFrame, 0, overshootInterpolator);
  }

  @Override
  public int getTransitionDuration(int suggestedDuration) {
    return getOverlapDuration(suggestedDuration);
  }
  
  @Override
  public int getOverlapDuration(int suggestedDuration) {
    // 30% of the suggested duration, capped at 500; e.g. 1000 gives 300 and 2000 gives 500.
    return MathF.minInt(500, (int)(suggestedDuration * 0.3f));
  }
}
