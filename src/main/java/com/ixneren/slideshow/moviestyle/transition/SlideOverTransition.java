/*
 * Defines four one-way slide transitions in which the entering slide glides in from just off one
 * edge and decelerates to the centre, while the exiting slide keeps playing underneath. The four
 * static instances, one per direction, are built once and grouped into two shared setters for
 * left/right and up/down. applyTransition only adds two position keyframes to the entering object:
 * one at its own start frame and one where the slide-in ends. Both the transition and overlap
 * lengths come from getOverlapDuration, so they always match.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.moviestyle.Director;

import java.util.Random;

public class SlideOverTransition extends CustomTransition {

  public static SlideOverTransition slideLeft = new SlideOverTransition(Direction.LEFT);
  public static SlideOverTransition slideRight = new SlideOverTransition(Direction.RIGHT);
  public static SlideOverTransition slideUp = new SlideOverTransition(Direction.UP);
  public static SlideOverTransition slideDown = new SlideOverTransition(Direction.DOWN);

  /**
   * Groups the left and right instances into one setter; the array holds the same objects that
   * slideLeft and slideRight refer to.
   */
  public static Director.CustomTransitionSetter leftRightSetter = new Director.AlternatingTransitionSetter(
      new CustomTransition[] {slideLeft, slideRight});

  public static Director.CustomTransitionSetter upDownSetter = new Director.AlternatingTransitionSetter(
      new CustomTransition[] {slideUp, slideDown});

  /**
   * A single static interpolator serves every instance and direction, so the entering slide slows
   * as it reaches the centre.
   */
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  
  /**
   * Each direction carries the name and icon resource that the private constructor hands to the
   * superclass.
   */
  enum Direction {
    LEFT("slideL", R.drawable.q2),
    RIGHT("slideR", R.drawable.r2),
    UP("slideU", R.drawable.s2),
    DOWN("slideD", R.drawable.p2);
    
    private String slideName;
    private int iconResId;
    
    Direction(String slideName, int iconResId) {
      this.slideName = slideName;
      this.iconResId = iconResId;
    }
  }
  
  private Direction direction;
  
  /**
   * The constructor is private, so the four static fields are the only instances; the exiting
   * slide keeps moving while the entering one stays still until the slide-in ends.
   */
  private SlideOverTransition(Direction direction) {
    super(direction.slideName, direction.iconResId);
    this.direction = direction;
    setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, 
      GlScriptObject exitingObject, GlScriptObject enteringObject,
      int halflerpDuration, int bgColor, Random rand) {
    
    int enteringObjectStartFrame = enteringObject.getStartFrame();
    // For example, halflerpDuration 1000 gives min(350, 300) = 300, so the slide-in ends at the
    // start frame plus 300.
    int allWholeDuration = getOverlapDuration(halflerpDuration);
    int allWholeEnd = enteringObjectStartFrame + allWholeDuration;

    switch (direction) {
      case LEFT:
        // Starting at x 2.0 places the slide a full frame width (the frame spans 2.0 units) to the
        // right, so it moves leftward into place.
        enteringObject.addPositionKeyframe(enteringObjectStartFrame, 2.0f, 0.0f);
        enteringObject.addPositionKeyframeWithInterpolator(allWholeEnd, 0.0f, 0.0f, decelerateInterpolator);
        break;
      case RIGHT:
        enteringObject.addPositionKeyframe(enteringObjectStartFrame, -2.0f, 0.0f);
        enteringObject.addPositionKeyframeWithInterpolator(allWholeEnd, 0.0f, 0.0f, decelerateInterpolator);
        break;
      case UP:
        // Vertical offsets are divided by the script aspect ratio; for example, an aspect of 16/9
        // gives a start y of -2/1.778 = -1.125.
        enteringObject.addPositionKeyframe(enteringObjectStartFrame, 0.0f, -2.0f/script.getAspectRatio());
        enteringObject.addPositionKeyframeWithInterpolator(allWholeEnd, 0.0f, 0.0f, decelerateInterpolator);
        break;
      case DOWN:
        enteringObject.addPositionKeyframe(enteringObjectStartFrame, 0.0f, 2.0f/script.getAspectRatio());
        enteringObject.addPositionKeyframeWithInterpolator(allWholeEnd, 0.0f, 0.0f, decelerateInterpolator);
        break;
    }
  }

  /**
   * Same as the overlap, so the whole slide-in happens while both slides are on screen.
   */
  @Override
  public int getTransitionDuration(int halflerpDuration) {
    return getOverlapDuration(halflerpDuration);
  }
  
  /**
   * The 350 cap takes over once 30% of halflerpDuration exceeds it, which happens above about
   * 1167.
   */
  @Override
  public int getOverlapDuration(int halflerpDuration) {
    return MathF.minInt(350, (int) (halflerpDuration * 0.3f));
  }
}
