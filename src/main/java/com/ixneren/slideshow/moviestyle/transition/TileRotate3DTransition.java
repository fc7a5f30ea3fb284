/*
 * Runs a 3D tile flip: both slides are cut into a 5x5 grid of clipped clones, each exiting tile
 * turns edge-on about Y and the matching entering tile turns back from -90 to 0. Tiles start one
 * anti-diagonal at a time, each diagonal flipGap after the previous one. The original entering
 * object stays transparent until the final frame, when it turns opaque and takes over from the
 * tiles. The overlap is 0.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class TileRotate3DTransition extends CustomTransition {
  public static TileRotate3DTransition instance = new TileRotate3DTransition();

  private TileRotate3DTransition() {
    super("tr3d", R.drawable.transition_tile_rotate_3d);
    setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  private int computeDuration(int plannedTransitionDurationMs) {
    // 33% of the planned length, capped at 1200. Example: 3000 gives 990, and 4000 gives 1320,
    // which is capped to 1200.
    return MathF.minInt(1200, (int)(plannedTransitionDurationMs * 0.33f));
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject,
                                 GlScriptObject enteringObject, int plannedTransitionDurationMs,
                                 int bgColor, Random r) {
    int startFrame = enteringObject.getStartFrame();
    int duration = computeDuration(plannedTransitionDurationMs);
    int endFrame = startFrame + duration;
    // row + col runs from 0 to 8, so the last diagonal starts about 0.4 of the way in. Example:
    // for duration 990, flipGap is 49 and extraHideGap is 247.
    final int flipGap = (duration / 2) / 10;

    // Delay between a diagonal starting to turn and its entering tiles appearing; the exiting
    // tiles need this long to reach 90 degrees.
    int extraHideGap = (duration / 2) / 2;

    int n = 5;
    float delta = 1f / n;

    for (int row = 0; row < n; row++) {
      float topY = delta * row;

      for (int col = 0; col < n; col++) {
        float leftX = delta * col;

        // Tile centre in clip coordinates; y is scaled by the entering slide's aspect ratio.
        float flipLeftX = GlAnimatedMovieScriptUtil.toClipCoordinateX(leftX + delta / 2);
        float flipTopY = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(topY + delta / 2, enteringObject.getAspectRatio(context));

        // Tiles flip one diagonal after another
        int startAt = flipGap * (row + col);

        if (exitingObject != null) {
          // The exiting tile lives for extraHideGap + startAt from startFrame, so it ends when its
          // entering counterpart begins.
          GlScriptObject cut = exitingObject.cloneWithRange(startFrame, extraHideGap + startAt);
          script.appendObject(cut);
          cut.setClipRect(leftX, topY, leftX + delta, topY + delta);
          float scale = cut.getScaleX(startFrame);
          Point2F pos = cut.getPosition(startFrame);

          // The tile moves from its spot in the frozen, possibly scaled slide to the tile centre,
          // shrinks to 0.9 of a tile and turns to 90 degrees. The keyframes at its diagonal's
          // start hold it flat and full size until then.
          cut.setScaleXRange(delta * scale, 0.9f * delta);
          cut.setPositionRange(pos.x + flipLeftX * scale, pos.y + flipTopY * scale, flipLeftX, flipTopY);
          cut.setRotationYRange(0, 90);
          cut.addScaleXKeyframe(startFrame + startAt, delta * scale);
          cut.addRotationYKeyframe(startFrame + startAt, 0);
        }

        // In both branches flip2Start + flip2EndOffset equals endFrame, so every entering tile
        // lasts until the end.
        int flip2Start = startFrame + startAt + extraHideGap;
        int flip2EndOffset = duration - extraHideGap - startAt;
        // Without an exiting slide there is nothing to wait for, so entering tiles start at their
        // diagonal offset.
        if (exitingObject == null) {
          flip2Start -= extraHideGap;
          flip2EndOffset += extraHideGap;
        }

        GlScriptObject cut = enteringObject.cloneWithRange(flip2Start, flip2EndOffset);
        script.appendObject(cut);
        cut.setClipRect(leftX, topY, leftX + delta, topY + delta);
        cut.setScaleXRange(delta * 0.9f, delta);
        cut.setPosition(flipLeftX, flipTopY);
        cut.setRotationYRange(-90, 0);
        // The keyframe lands at endFrame - extraHideGap for every tile, so each finishes its turn
        // early and then lies flat until the original appears.
        int keyFrame = flip2Start + flip2EndOffset - extraHideGap;
        cut.addScaleXKeyframe(keyFrame, delta);
        cut.addRotationYKeyframe(keyFrame, 0);

      }
    }

    // The keyframes at endFrame - 1 and endFrame make the entering slide jump from transparent to
    // opaque in one step, replacing the tiles.
    enteringObject.addAlphaKeyframe(startFrame, 0f);
    enteringObject.addAlphaKeyframe(endFrame - 1, 0f);
    enteringObject.addAlphaKeyframe(endFrame, 1f);
  }

  @Override
  public int getTransitionDuration(int plannedTransitionDurationMs) {
    return computeDuration(plannedTransitionDurationMs);
  }

  @Override
  public int getOverlapDuration(int plannedTransitionDurationMs) {
    return 0;
  }
}
