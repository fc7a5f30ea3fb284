/*
 * Spins the entering picture in from a small, invisible start near the center to full size,
 * centered. The spin takes 25% of the slide duration, capped at 2000 frames. The exiting picture
 * dims to half alpha, and a rectangle object in a light background color with a 2.5% outline is
 * added for the entering object.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.ScriptUtil;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class BreakingNewsTransition extends CustomTransition {
  private static final int backgroundColor = Color.rgb(244, 244, 226);

  public static BreakingNewsTransition instance = new BreakingNewsTransition();

  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

  
  private BreakingNewsTransition() {
    super("news", R.drawable.transition_breaking_news);
    setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  private int clampedDuration(int duration) {
    final int MAX_DURATION = 2000;
    return MathF.minInt((int)(0.25f*duration), MAX_DURATION);
  }
  
  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject, GlScriptObject enteringObject, int duration, int bgColor, Random random) {
    int transitionStartFrame = enteringObject.getStartFrame();

    duration = clampedDuration(duration);
    
    // The start point lies in the middle 20% of each axis, converted to clip coordinates.
    float startX = GlAnimatedMovieScriptUtil.toClipCoordinateX(random.nextFloat() *0.2f + 0.4f); 
    float aspectRatio = enteringObject.getAspectRatio(context);
    float startY = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(random.nextFloat() *0.2f + 0.4f, aspectRatio);
    
    float finalX = GlAnimatedMovieScriptUtil.toClipCoordinateX(0.5f);
    float finalY = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.5f, aspectRatio);
    
    
    float rotStart = 180f;
    
    // At the start the picture is at 10% scale, turned 180 degrees and fully transparent.
    enteringObject.addPositionKeyframe(transitionStartFrame, startX, startY);
    enteringObject.addScaleXKeyframe(transitionStartFrame, 0.1f);
    enteringObject.addRotationZKeyframe(transitionStartFrame, rotStart);
    enteringObject.addAlphaKeyframe(transitionStartFrame, 0f);

    
    int endFrame = transitionStartFrame + duration;
    enteringObject.addPositionKeyframe(endFrame, finalX, finalY);
    enteringObject.addScaleXKeyframeWithInterpolator(endFrame, 1f, accelerateInterpolator);
    
    // 1080 is three full turns, so the jump to 0 on the next frame looks the same but leaves no
    // rotation afterward; from 180 the picture turns 900 degrees.
    enteringObject.addRotationZKeyframe(endFrame, 1080f);
    enteringObject.addRotationZKeyframe(endFrame+1, 0f);
    
    // A target of 2.0 makes alpha climb twice as steeply as a target of 1; the next frame sets it
    // back to 1.
    enteringObject.addAlphaKeyframe(endFrame, 2.0f);
    enteringObject.addAlphaKeyframe(endFrame+1, 1f);
    
    if (exitingObject!=null) {
      exitingObject.addAlphaKeyframe(transitionStartFrame, 1f);
      exitingObject.addAlphaKeyframe(endFrame, 0.5f);
    }

    final float outlineRelWidth = 0.025f;
    
    ScriptUtil.createRectangleObject(script, enteringObject, aspectRatio, backgroundColor, outlineRelWidth);
    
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
