/*
 * Flies an airplane bitmap horizontally across the frame between two clip rectangles that are
 * inserted around the entering object. The outer clip, stretched to 2.5 widths, travels with the
 * plane. The exiting picture freezes and the entering one waits until the end. The transition and
 * overlap both last 30% of the slide duration, capped at 1200 frames.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class AirplaneTransition extends CustomTransition {
  /**
   * Shared singleton; the private constructor prevents other instances.
   */
  public static AirplaneTransition instance = new AirplaneTransition();

  private AirplaneTransition() {
    super("airplane", R.drawable.transition_airplane);
    setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }
  
  /**
   * Example: 3000 gives 900, while 5000 gives 1500, which is capped to 1200.
   */
  private int clampedDuration(int duration) {
    return Math.min(1200, (int) (0.3f * duration));
  }

  @Override
  public void applyTransition(Context context,
                              GlAnimatedMovieScript script,
                              GlScriptObject exitingObject,
                              GlScriptObject enteringObject,
                              int duration,
                              int bgColor,
                              Random random) {
    int transitionStartFrame = enteringObject.getStartFrame();

    int transitionDuration = clampedDuration(duration);

    GlScriptBitmapObject plane = script.addResourceBitmap(R.drawable.airplane, transitionStartFrame, transitionDuration);

    // This holds the plane bitmap's aspect ratio, not a pixel size.
    float planeSize = plane.getAspectRatio(context);
    float aspectRatio = script.getAspectRatio();
    float scaleX = GlAnimatedMovieScriptUtil.ratio(planeSize, aspectRatio);
    plane.setScaleX(scaleX);

    // The start and end x positions mirror each other around 0, and the added 1 places them beyond
    // the scaled plane width.
    float scaledHalfPlaneSize = scaleX * planeSize + 1f;
    plane.setPositionRange(scaledHalfPlaneSize, 0, -scaledHalfPlaneSize, 0);

    // The insert after the entering object comes first, so this index still points at the entering
    // object for the second insertion before it.
    int clipRectRightIndex = script.indexOfObject(enteringObject);

    script.insertClipRect(clipRectRightIndex + 1, transitionStartFrame, transitionDuration);

    GlScriptObject clipOutline = script.insertClipRectOutside(clipRectRightIndex, transitionStartFrame, transitionDuration);
    float relWidth = 2.5f;
    clipOutline.setScaleX(relWidth);
    // The outside clip moves along with the plane, shifted by its own width
    float extraOutsideX = (planeSize - 1) / aspectRatio + relWidth;
    clipOutline.setPositionRange(scaledHalfPlaneSize + extraOutsideX, 0, -scaledHalfPlaneSize + extraOutsideX, 0);
    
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
