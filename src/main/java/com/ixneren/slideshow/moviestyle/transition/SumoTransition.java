/*
 * Scripts a transition in which the new slide pushes in along the vertical axis in several bounces
 * while the previous slide is squashed a step at a time. Each bounce also shows an animated
 * sticker and plays a sound effect. The duration is split into numBounces rounds of two steps. In
 * each round, the entering slide, a thin black strip at its edge, the exiting slide's vertical
 * scale and position, and a sticker all hold for one step, then move with an overshoot. If the
 * entering slide lasts long enough beyond the transition, one extra sticker round plays with a
 * breaking-glass sound.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.ixneren.common.android.Files;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptAnimatedBitmapObject;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.Point2F;
import com.ixneren.slideshow.PreInstalledSoundEffect;
import com.ixneren.slideshow.ScriptUtil;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class SumoTransition extends CustomTransition {

  public static SumoTransition sumo = new SumoTransition();
  /**
   * A tension of 1.0 makes each move pass slightly beyond its target before settling back, which
   * gives the bounce.
   */
  private static final Interpolator overshootInterpolator = new OvershootInterpolator(1.0f);
  
  private SumoTransition() {
    super("sumo", R.drawable.c3);
    setExitingMovement(CustomTransition.ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
    setEnteringMovement(CustomTransition.EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  /**
   * A 384x4 black strip shown at full frame width; it is placed along the seam between the two
   * slides.
   */
  private GlScriptBitmapObject createSumoBitmapObject(GlAnimatedMovieScript script,
      int startFrame, int duration) {
    Bitmap dummyBitmap = Bitmap.createBitmap(384, 4,
        Bitmap.Config.ARGB_8888);
    dummyBitmap.eraseColor(Color.BLACK);

    GlScriptBitmapObject bitmapObject = script.addMemoryBitmap(
        dummyBitmap, startFrame, duration);
    bitmapObject.setScaleX(1.0f);
    return bitmapObject;
  }
  
  /**
   * For example, halflerpDuration 3000 gives min(2500, 900) = 900.
   */
  private int getSumoDuration(int halflerpDuration) {
    return Math.min(2500, (int) (halflerpDuration * 0.30f));
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, 
      GlScriptObject exitingObject, GlScriptObject enteringObject,
      int halflerpDuration, int bgColor, Random rand) {

    final float dimension = enteringObject.getAspectRatio(context);

    int enteringObjectStartFrame = enteringObject.getStartFrame();
    int allWholeDuration = getSumoDuration(halflerpDuration);

    // Up to 1000 gives 2 bounces; longer gives 4 when the aspect is below 1 and 3 otherwise. For
    // example, 2400 at 16:9 gives 3 bounces with steps of 2400/2/3 = 400.
    final int numBounces = (allWholeDuration <= 1000) ? 2 : (dimension < 1 ? 4 : 3);
    final int stepDuration = allWholeDuration / 2 / numBounces;

    GlScriptBitmapObject sumoBitmapObject = createSumoBitmapObject(script,
        enteringObjectStartFrame, allWholeDuration);

    final float startScale = 1.0f;
    // This range spans startScale/dimension either side of 0 vertically; the per-round keyframes
    // below set the actual path.
    sumoBitmapObject.setPositionRange(0.0f, -startScale / dimension, 0.0f, startScale / dimension);

    // Fades the entering slide in over the first step of the first round.
    enteringObject.addAlphaKeyframe(
        enteringObject.getStartFrame(),
        0.0f);
    enteringObject.addAlphaKeyframe(
        enteringObject.getStartFrame() + stepDuration,
        1.0f);

    for (int i = 0; i < numBounces; i++) {
      // Round i covers start + 2*step*i to start + 2*step*(i+1): a one-step hold, then a one-step
      // move. For example, with steps of 400, round 1 runs from 800 to 1600.
      int lerpStart = enteringObjectStartFrame + (stepDuration + stepDuration) * i;
      int lerpMiddle = lerpStart + stepDuration;
      int lerpEnd = lerpStart + 2 * stepDuration;

      // The entering slide's centre moves from i/n - 0.5 to (i+1)/n - 0.5 in map units; for
      // example, n 3 and i 0 go from -0.5 to about -0.17.
      float startClipPos = GlAnimatedMovieScriptUtil.toClipCoordinateScaled((float) i
          / (float) numBounces - 0.5f, dimension);
      float endClipPos = GlAnimatedMovieScriptUtil.toClipCoordinateScaled((float) (i + 1)
          / (float) numBounces - 0.5f, dimension);

      enteringObject.addPositionKeyframe(lerpStart + 1, 0.0f, startClipPos);
      enteringObject.addPositionKeyframe(lerpMiddle, 0.0f, startClipPos);
      enteringObject.addPositionKeyframeWithInterpolator(lerpEnd, 0.0f, endClipPos,
          overshootInterpolator);

      // The strip sits 0.5 map units from the entering slide's centre, at i/n, so it stays on the
      // seam.
      float startClipSpritePos = GlAnimatedMovieScriptUtil
          .toClipCoordinateScaled((float) i / (float) numBounces, dimension);

      float endClipSpritePos = GlAnimatedMovieScriptUtil
          .toClipCoordinateScaled((float) (i + 1) / (float) numBounces, dimension);

      sumoBitmapObject.addPositionKeyframe(lerpStart + 1, 0.0f, startClipSpritePos);
      sumoBitmapObject.addPositionKeyframe(lerpMiddle, 0.0f, startClipSpritePos);
      sumoBitmapObject.addPositionKeyframeWithInterpolator(lerpEnd,
          0.0f, endClipSpritePos, overshootInterpolator);

      if (exitingObject != null) {
        // x is read once at the transition start and reused every round, so only the vertical axis
        // moves.
        Point2F exitingPosition = exitingObject.getPosition(enteringObjectStartFrame);
        float xValue = exitingPosition.x;
        // The vertical scale shrinks from 1 - i/n to 1 - (i+1)/n each round, reaching 0 after the
        // last round; for example, n 3 gives 1, 0.67, 0.33 and 0.
        float startYValue = 1.0f - (float) i / (float) numBounces;
        float endYValue = 1.0f - (float) (i + 1) / (float) numBounces;
        exitingObject.addScaleYKeyframe(lerpStart + 1, startYValue);
        exitingObject.addScaleYKeyframe(lerpMiddle, startYValue);
        exitingObject.addScaleYKeyframeWithInterpolator(lerpEnd, endYValue,
            overshootInterpolator);

        // The computeScaleFactor results are passed as the y argument of the position keyframes
        // below, moving the slide as it is squashed.
        float startXValue = GlAnimatedMovieScriptUtil.computeScaleFactor(1.0f, startYValue,
            dimension, dimension);
        float endXValue = GlAnimatedMovieScriptUtil.computeScaleFactor(1.0f, endYValue,
            dimension, dimension);

        exitingObject.addPositionKeyframe(lerpStart + 1, xValue, startXValue);
        exitingObject.addPositionKeyframe(lerpMiddle, xValue, startXValue);
        exitingObject.addPositionKeyframeWithInterpolator(lerpEnd,
            xValue, endXValue, overshootInterpolator);
      }

      // One sticker per round, spanning both steps at half the frame width.
      GlScriptAnimatedBitmapObject animatedPong = ScriptUtil
          .createAnimatedStickerObject(script, context, lerpStart, 2
          * stepDuration, "animated_sticker_sumo");
      animatedPong.setScaleX(0.5f);

      float offsetFor256px = 0.5f;
      // Shifts the sticker by half its own height in clip units (0.5 divided by its aspect ratio)
      // so it sits beside the seam rather than centred on it.
      final float offsetOfHalfTheStickerHeightClipCoordinate = offsetFor256px
          / animatedPong.getAspectRatio(context);
      animatedPong.setPlayOnce(stepDuration);
      float bangerPos = GlAnimatedMovieScriptUtil.toClipCoordinateScaled((float) i / (float) numBounces,
          dimension) + offsetOfHalfTheStickerHeightClipCoordinate;
      float endBangerPos = GlAnimatedMovieScriptUtil.toClipCoordinateScaled((float) (i + 1) / (float) numBounces,
          dimension) + offsetOfHalfTheStickerHeightClipCoordinate;
      animatedPong.setPositionRange(0.0f, bangerPos, 0.0f, endBangerPos);
      // The sticker reaches its end position one frame before lerpEnd, where the next round's
      // sticker begins.
      animatedPong.addPositionKeyframe(lerpMiddle, 0.0f, bangerPos);
      animatedPong.addPositionKeyframeWithInterpolator(lerpEnd - 1, 0.0f, endBangerPos,
          overshootInterpolator);

      PreInstalledSoundEffect pse = PreInstalledSoundEffect.SUMO;
      // The sound starts at lerpMiddle, the moment the round's move begins.
      script.addAudioEffect(pse.getShortName(), lerpMiddle, pse.getDurationMs(), Files.getSoundFile(context, pse.getFileName()), pse.getVolume());
    }

    // If there is time left, add one more sumo sticker with a breaking glass sound
    int remainingHalflerpDuration = enteringObject.getDuration() - allWholeDuration;
    if (remainingHalflerpDuration > (stepDuration + stepDuration)) {
      // Starts right after the last bounce round; for example, 3 rounds of step 400 place it at
      // the start frame plus 2400.
      int lerpStart = enteringObjectStartFrame + (stepDuration + stepDuration)
          * numBounces;
      int lerpMiddle = lerpStart + stepDuration;
      int lerpEnd = lerpStart + (stepDuration + stepDuration);

      GlScriptAnimatedBitmapObject animatedGlass = ScriptUtil
          .createAnimatedStickerObject(script, context, lerpStart, 2 * stepDuration,
          "animated_sticker_sumo");
      animatedGlass.setScaleX(0.5f);

      float offsetFor256px = 0.5f;
      final float offsetOfHalfTheStickerHeightClipCoordinate = offsetFor256px
          / animatedGlass.getAspectRatio(context);

      animatedGlass.setPlayOnce(stepDuration);
      // Runs from map position startScale (1.0), the seam after the final bounce, to (n+1)/n, one
      // bounce further.
      float startBangerPos = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(startScale,
          dimension) + offsetOfHalfTheStickerHeightClipCoordinate;

      float endBangerPos = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(
          (float) (numBounces + 1) / (float) numBounces, dimension)
          + offsetOfHalfTheStickerHeightClipCoordinate;

      animatedGlass.setPositionRange(0.0f, startBangerPos, 0.0f, endBangerPos);
      animatedGlass.addPositionKeyframe(lerpMiddle, 0.0f, startBangerPos);
      animatedGlass.addPositionKeyframeWithInterpolator(lerpEnd - 1, 0.0f, endBangerPos,
          overshootInterpolator);

      PreInstalledSoundEffect pse = PreInstalledSoundEffect.BREAKING_GLASS;
      // The breaking-glass sound starts at this round's lerpMiddle, matching the sound timing of
      // the bounce rounds.
      script.addAudioEffect(pse.getShortName(), lerpMiddle, pse.getDurationMs(), Files.getSoundFile(context, pse.getFileName()), pse.getVolume());
    }
  }

  @Override
  public int getTransitionDuration(int halflerpDuration) {
    return getSumoDuration(halflerpDuration);
  }

  @Override
  public int getOverlapDuration(int halflerpDuration) {
    // The overlap equals the full sumo duration, so both slides stay on screen for every bounce.
    return getSumoDuration(halflerpDuration);
  }
}
