/*
 * Reveals the entering slide as an 8x8 grid of clipped clones that each fade from transparent to
 * opaque at a random moment, over an exiting slide this class does not animate. The original
 * entering object stays hidden until the last frame, when it turns opaque over the finished grid.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class TilesTransition extends CustomTransition {
  public static TilesTransition instance = new TilesTransition();

  private TilesTransition() {
    super("tiles", R.drawable.transition_tiles);
    setExitingMovement(ExitingObjectMovement.DO_NOT_MOVE);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  private int clampDuration(int plannedTransitionDurationMs) {
    // The planned length is used as is, capped at 1000.
    return Math.min(1000, plannedTransitionDurationMs);
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject,
                                 GlScriptObject enteringObject, int plannedTransitionDurationMs,
                                 int bgColor, Random r) {
    int startFrame = enteringObject.getStartFrame();
    int duration = clampDuration(plannedTransitionDurationMs);
    // Each tile's fade takes at most 200 and at most half the transition. Example: 1000 gives 200,
    // and 300 gives 150.
    int enterAlphaDuration = Math.min(200, duration / 2);

    int n = 8;
    float delta = 1f / n;

    for (int row = 0; row < n; row++) {
      float topY = delta * row;

      for (int col = 0; col < n; col++) {
        float leftX = delta * col;
        float flipLeftX = GlAnimatedMovieScriptUtil.toClipCoordinateX(leftX + delta * 0.5f);
        float flipTopY = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(topY + delta * 0.5f,
            enteringObject.getAspectRatio(context));
        // Each tile fades in at a random moment
        int delay = r.nextInt(duration - enterAlphaDuration);

        int flip2Start = startFrame + delay;
        // The clone's length is chosen so it ends exactly at startFrame + duration.
        int flip2EndOffset = duration - delay;

        GlScriptObject cut = enteringObject.cloneWithRange(flip2Start, flip2EndOffset);
        script.appendObject(cut);
        cut.setClipRect(leftX, topY, leftX + delta, topY + delta);
        // The clip keeps one tile of the full image; scaling by 1/8 and centring on the tile's
        // clip coordinates puts it back in its own cell.
        cut.setPosition(flipLeftX, flipTopY);
        cut.setScaleX(delta);
        cut.setAlphaRange(0f, 1f);
        cut.addAlphaKeyframe(flip2Start + enterAlphaDuration, 1f);
      }
    }

    // The original entering slide is invisible until the final frame and then replaces the
    // finished grid in one step.
    enteringObject.addAlphaKeyframe(startFrame, 0f);
    enteringObject.addAlphaKeyframe(startFrame + duration - 1, 0f);
    enteringObject.addAlphaKeyframe(startFrame + duration, 1f);
  }

  @Override
  public int getTransitionDuration(int plannedTransitionDurationMs) {
    return clampDuration(plannedTransitionDurationMs);
  }

  @Override
  public int getOverlapDuration(int plannedTransitionDurationMs) {
    return clampDuration(plannedTransitionDurationMs);
  }
}
