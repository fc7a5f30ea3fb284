/*
 * Assembles the entering slide from a 3x3 grid of clipped copies, each sliding in one cell from a
 * random side while fading from clear to opaque; the exiting slide keeps moving meanwhile. Each
 * copy is cloned from the entering object with its own start and length, appended to the script,
 * and clipped to its cell. Its positions come from GlAnimatedMovieScriptUtil clip-coordinate
 * conversions. The real entering object stays hidden until the transition's last frame, then turns
 * opaque as the tiles land.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class SlidingTilesTransition extends CustomTransition {

  public static SlidingTilesTransition tiles = new SlidingTilesTransition();

  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

  private SlidingTilesTransition() {
    super("sliding_tiles", R.drawable.v2);
    setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  /**
   * For example, halflerpDuration 1500 gives min(600, 500) = 500; the 600 cap applies from 1800
   * up.
   */
  private int getTilesDuration(int halflerpDuration) {
    return Math.min(600, (halflerpDuration / 3));
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, 
      GlScriptObject exitingObject, GlScriptObject enteringObject,
      int halflerpDuration, int bgColor, Random rand) {
    
    int enteringObjectStartFrame = enteringObject.getStartFrame();

    int allWholeDuration = getTilesDuration(halflerpDuration);
    // Rounds down to an even length, leaving finishDuration as 0 or 1; for example, 500 gives 500
    // and 0, while 501 gives 500 and 1.
    int tracksDuration = (allWholeDuration / 2) * 2;
    int finishDuration = allWholeDuration - tracksDuration;

    int narrowCount = 3;
    float slotSize = 1f / narrowCount;

    for (int y = 0; y < narrowCount; y++) {
      float clipTop = y * slotSize;
      // Stagger delays scale with finishDuration. With finishDuration 1, delay1 is 0 for every row
      // and delay2 is 1 only in the third column; with 0, every tile starts together.
      int delay1 = (finishDuration * y / narrowCount);
      for (int x = 0; x < narrowCount; x++) {
        float clipLeft = x * slotSize;

        int delay2 = (finishDuration * x * 2 / narrowCount);
        int lerpStart = enteringObjectStartFrame + delay1 + delay2;
        // Every tile ends exactly at the transition end, so a delay shortens its lifetime.
        int lerpDuration = allWholeDuration - lerpStart
            + enteringObjectStartFrame;

        GlScriptObject gso = enteringObject.cloneWithRange(lerpStart,
            lerpDuration);
        script.appendObject(gso);
        // The clip rect is in 0-1 slide coordinates; for example, cell x=1, y=2 spans x 1/3 to 2/3
        // and y 2/3 to 1.
        gso.setClipRect(clipLeft, clipTop, clipLeft + slotSize, clipTop + slotSize);

        float mapPosX = clipLeft + 0.5f * slotSize;
        float mapPosY = clipTop + 0.5f * slotSize;

        // Each tile starts one cell from its cell centre toward a random side, drawn from the
        // caller's rand, so the layout depends on that generator's state.
        float offset = slotSize;
        int cornerIndex = rand.nextInt(4);
        switch (cornerIndex) {
        case 0:
          mapPosX -= offset;
          break;
        case 1:
          mapPosX += offset;
          break;
        case 2:
          mapPosY -= offset;
          break;
        case 3:
          mapPosY += offset;
          break;
        }

        // Converts the 0-1 map positions to clip space; the vertical conversions also take the
        // slide's aspect ratio.
        float pos1x = GlAnimatedMovieScriptUtil.toClipCoordinateX(mapPosX);
        float pos1y = GlAnimatedMovieScriptUtil
            .toClipCoordinateScaled(mapPosY, enteringObject.getAspectRatio(context));
        float pos2x = GlAnimatedMovieScriptUtil.toClipCoordinateX(clipLeft + 0.5f
            * slotSize);
        float pos2y = GlAnimatedMovieScriptUtil
            .toClipCoordinateScaled(clipTop + 0.5f * slotSize, enteringObject.getAspectRatio(context));

        gso.setPositionRange(pos1x, pos1y, pos2x, pos2y);
        // Each copy is drawn at a third of the width, so its clipped cell fits the grid.
        gso.setScaleX(1f / narrowCount);
        gso.setAlphaRange(0.0f, 1.0f);

        // A tile reaches its cell at full opacity at lerpStart + tracksDuration; with no delay,
        // that is the transition end or one frame before it.
        gso.addPositionKeyframe(lerpStart + tracksDuration, pos2x, pos2y);
        gso.addAlphaKeyframe(lerpStart + tracksDuration, 1.0f);
      }
    }
    // The real slide is hidden until allWholeDuration - 1, then jumps to opaque, replacing the
    // tiles without a fade.
    enteringObject.addAlphaKeyframe(enteringObjectStartFrame, 0.0f);
    enteringObject.addAlphaKeyframe(enteringObjectStartFrame + allWholeDuration - 1, 0.0f);
    enteringObject.addAlphaKeyframe(enteringObjectStartFrame + allWholeDuration, 1.0f);
  }

  @Override
  public int getTransitionDuration(int halflerpDuration) {
    return getTilesDuration(halflerpDuration);
  }

  @Override
  public int getOverlapDuration(int halflerpDuration) {
    return getTilesDuration(halflerpDuration);
  }
}
