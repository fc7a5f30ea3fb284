/*
 * Base type for slideshow transitions. Each subclass adds objects and keyframes to a
 * GlAnimatedMovieScript in applyTransition, and derives from the slide duration how long the
 * transition and the overlap last. The base also holds the name that CustomTransitions uses as its
 * lookup key, a drawable resource id, and the movement modes for both objects. These default to
 * freezing exitingObject before the transition and starting enteringObject after it ends.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;

import java.util.Random;

public abstract class CustomTransition {
  public enum ExitingObjectMovement {
    DO_NOT_MOVE, FREEZE_BEFORE_TRANSITION_STARTS, KEEP_MOVING_UNTIL_TRANSITION_ENDS
  }

  public enum EnteringObjectMovement {
    DO_NOT_MOVE, START_MOVING_IMMEDIATELY, START_MOVING_AFTER_TRANSITION_ENDS
  }

  public abstract void applyTransition(Context context, GlAnimatedMovieScript script,
      GlScriptObject exitingObject, GlScriptObject enteringObject, int duration, int bgColor, Random r);

  public abstract int getTransitionDuration(int duration);

  public abstract int getOverlapDuration(int duration);

  private int resourceId;
  /**
   * Must differ from every other registered transition's name, because CustomTransitions checks it
   * on register and keys its map by it.
   */
  private String name;

  private ExitingObjectMovement exitingMovement;
  private EnteringObjectMovement enteringMovement;

  public CustomTransition(String name, int resourceId) {
    exitingMovement = ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS;
    enteringMovement = EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS;
    this.name = name;
    this.resourceId = resourceId;
  }

  public EnteringObjectMovement getEnteringMovement() {
    return enteringMovement;
  }

  public ExitingObjectMovement getExitingMovement() {
    return exitingMovement;
  }

  public int getResourceId() {
    return resourceId;
  }

  public String getName() {
    return name;
  }

  /**
   * Package-private, so only transitions in this package change the modes, which they do in their
   * constructors.
   */
  void setEnteringMovement(EnteringObjectMovement enteringMovement) {
    this.enteringMovement = enteringMovement;
  }

  void setExitingMovement(ExitingObjectMovement exitingMovement) {
    this.exitingMovement = exitingMovement;
  }
}
