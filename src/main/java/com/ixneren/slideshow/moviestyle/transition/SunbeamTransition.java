/*
 * Builds a sunbeam transition in one of four randomly chosen directions. The frozen exiting slide
 * slides off, shrinks horizontally and fades to half alpha, while the entering slide slides in
 * from the opposite side and grows from 0.4 to full horizontal scale. A random number of tinted
 * circles streak along the same axis at the same time. The singleton draws one white circle bitmap
 * in its constructor, and addSunbeams reuses it for every beam. The length comes from
 * computeDuration and is reported for both transition and overlap, so the two slides share the
 * whole transition.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.Files;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.slideshow.PreInstalledSoundEffect;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class SunbeamTransition extends CustomTransition {
  /**
   * Single shared instance; the constructor is private, so callers use this field.
   */
  public static SunbeamTransition instance = new SunbeamTransition();
  /**
   * Palette for the beams; each beam picks one entry uniformly at random.
   */
  private static final int[] sunbeamColors = new int[]{
      0xffffffff,
      0xfff44336,
      0xff4caf50,
      0xff03a9f4,
      0xffff5722,
      0xff8bc34a,
      0xffcddc39,
      0xff9e9e9e,
      0xffffc107,
      0xffff9800,
      0xff00bcd4,
      0xff2196f3,
      0xff3f51b5,
  };

  /**
   * AccelerateInterpolator with factor 2 follows t to the fourth power and DecelerateInterpolator
   * with factor 2 follows 1 minus (1 minus t) to the fourth, so the scale changes start slowly for
   * the entering slide and end slowly for the exiting one.
   */
  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator(2);
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator(2);
  /**
   * White disc shared by every beam object; it must stay white because the color matrix replaces
   * its RGB wholesale.
   */
  private Bitmap circleBitmap;

  /**
   * Chosen once per transition; it sets both the slides' travel axis and the beams' travel axis
   * and sign.
   */
  private enum Direction {
    LEFT, RIGHT, UP, DOWN
  }

  private SunbeamTransition() {
    super("sunbeam", R.drawable.transition_sunbeam);
    setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
    setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);

    // The circle has radius 50 centred in a 100x100 bitmap, so it touches every edge and the
    // corners stay transparent.
    circleBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(circleBitmap);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStyle(Paint.Style.FILL);
    p.setColor(0xffffffff);
    canvas.drawCircle(50, 50, 50, p);
  }

  private void addSunbeams(GlAnimatedMovieScript script, int startFrame, int duration, Direction direction, Random r) {
    final float aspectRatio = script.getAspectRatio();
    // nextInt(30) yields 0 to 29, so each transition gets 10 to 39 beams.
    final int num = 10 + r.nextInt(30);
    for(int i = 0; i < num; i++) {
      GlScriptObject sunRay = script.addMemoryBitmap(circleBitmap, startFrame, duration);
      // scaleRange, in 0.01 to just under 1, drives width, travel and brightness together, so
      // short beams are narrow, slow and bright. Example: 0.5 gives scaleX 0.1, peak alpha 0.8 and
      // a travel of 1.0.
      float scaleRange = 0.01f + 0.99f * r.nextFloat();
      int color = sunbeamColors[r.nextInt(sunbeamColors.length)];
      // Tints the white circle with the chosen color
      float[] m = new float[] {
          0, 0, 0, 0, Color.red(color),
          0, 0, 0, 0, Color.green(color),
          0, 0, 0, 0, Color.blue(color),
          0, 0, 0, 1, 0
      };

      // The first four columns of the RGB rows are zero, so every pixel takes the chosen colour's
      // components as a constant, while the alpha row passes alpha through and keeps the circle's
      // antialiased edge.
      sunRay.setColorMatrix(new ColorMatrix(m));
      sunRay.setScaleX(0.2f * scaleRange);
      sunRay.setAlpha(0);

      // The beam fades in from 0 to reach 1.3 minus scaleRange halfway through, so wide beams stay
      // faint. Example: scaleRange 0.9 peaks at 0.4.
      sunRay.addAlphaKeyframe(startFrame + duration / 2, 1f - scaleRange + 0.3f);

      // These defaults are kept on the axis the beam does not travel along; y is divided by the
      // aspect ratio to stay within the scaled vertical range.
      float x1 = -1f + 2f * r.nextFloat();
      float y1 = (-1f + 2f * r.nextFloat()) / aspectRatio;
      float dx = 0;
      float dy = 0;

      switch (direction) {
        case LEFT:
          // The start range is shifted against the travel, so beams can start off screen and cross
          // it. Example: x1 = 1.8 with scaleRange 1 ends at -0.2.
          x1 = r.nextFloat() * 3 - 1f;
          dx = -2f * scaleRange;
          break;
        case RIGHT:
          x1 = r.nextFloat() * 3 - 2f;
          dx = 2f * scaleRange;
          break;
        case UP:
          // The start range is shifted toward negative y with a positive dy, mirroring the DOWN
          // case.
          y1 = (r.nextFloat() * 3 - 2f) / aspectRatio;
          dy = 2f * scaleRange / aspectRatio;
          break;
        case DOWN:
          y1 = (r.nextFloat() * 3 - 1f) / aspectRatio;
          dy = -2f * scaleRange / aspectRatio;
          break;
      }

      // The beam moves in a straight line from the random start to start plus offset over its
      // lifetime.
      sunRay.setPositionRange(x1, y1, x1 + dx, y1 + dy);
    }
  }

  private int computeDuration(int plannedDuration) {
    // 30% of the planned length, capped at 1000. Example: 2000 gives 600, and 5000 gives 1500,
    // which is capped to 1000.
    return MathF.minInt(1000, (int)(plannedDuration * 0.3f));
  }

  @Override
  public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject,
                                 GlScriptObject enteringObject, int plannedTransitionDurationMs,
                                 int bgColor, Random r) {
    Direction direction = Direction.values()[r.nextInt(Direction.values().length)];
    float aspectRatio = script.getAspectRatio();
    int startFrame = enteringObject.getStartFrame();
    int duration = computeDuration(plannedTransitionDurationMs);
    int endFrame = startFrame + duration;

    PreInstalledSoundEffect sfx = PreInstalledSoundEffect.SUNBEAM;
    // The sound starts with the transition and plays for the effect's own duration, independent of
    // the computed transition length.
    script.addAudioEffect(sfx.getShortName(), startFrame, sfx.getDurationMs(), Files.getSoundFile(context, sfx.getFileName()), sfx.getVolume());

    switch (direction) {
      case LEFT:
        // Offsets are paired with opposite signs, so both slides move the same way. For LEFT, the
        // exiting slide ends 2 to the left while the entering one arrives from 2 to the right.
        animateExiting(exitingObject, startFrame, endFrame, -2f, 0f);
        animateEntering(enteringObject, startFrame, endFrame, 2f, 0f);
        break;
      case RIGHT:
        animateExiting(exitingObject, startFrame, endFrame, 2f, 0f);
        animateEntering(enteringObject, startFrame, endFrame, -2f, 0f);
        break;
      case UP:
        animateExiting(exitingObject, startFrame, endFrame, 0f, 2f / aspectRatio);
        animateEntering(enteringObject, startFrame, endFrame, 0f, -2f / aspectRatio);
        break;
      case DOWN:
        animateExiting(exitingObject, startFrame, endFrame, 0f, -2f / aspectRatio);
        animateEntering(enteringObject, startFrame, endFrame, 0f, 2f / aspectRatio);
        break;
    }

    // Beams are added after both slides are keyframed and share the transition's start and length.
    addSunbeams(script, startFrame, duration, direction, r);
  }

  /**
   * Entering slides start displaced by the offset at 0.4 horizontal scale and reach their rest
   * position and full scale at endFrame.
   */
  private void animateEntering(GlScriptObject enteringObject, int startFrame, int endFrame, float xOffset, float yOffset) {
    enteringObject.addPositionKeyframe(startFrame, xOffset, yOffset);
    enteringObject.addPositionKeyframe(endFrame, 0, 0);

    enteringObject.addScaleXKeyframe(startFrame, 0.4f);
    enteringObject.addScaleXKeyframeWithInterpolator(endFrame, 1f, accelerateInterpolator);
  }

  private void animateExiting(GlScriptObject exitingObject, int startFrame, int endFrame, float xOffsetChange, float yOffsetChange) {
    // Null means there is no previous slide, and only the entering animation and beams run.
    if (exitingObject != null) {
      // The position and scale at startFrame are read back and re-keyed at startFrame + 1, so the
      // slide moves and shrinks from where it stood rather than from earlier keyframes.
      Point2F position = exitingObject.getPosition(startFrame);
      exitingObject.addPositionKeyframe(startFrame + 1, position.x, position.y);
      exitingObject.addPositionKeyframe(endFrame, position.x + xOffsetChange, position.y + yOffsetChange);

      float scale = exitingObject.getScaleX(startFrame);
      exitingObject.addScaleXKeyframe(startFrame + 1, scale);
      exitingObject.addScaleXKeyframeWithInterpolator(endFrame, 0.4f * scale, decelerateInterpolator);

      exitingObject.addAlphaKeyframe(startFrame + 1, 1);
      // The exiting slide ends at half alpha, not fully transparent, while the entering slide
      // covers it.
      exitingObject.addAlphaKeyframe(endFrame, 0.5f);
    }
  }

  @Override
  public int getTransitionDuration(int plannedTransitionDurationMs) {
    return computeDuration(plannedTransitionDurationMs);
  }

  @Override
  public int getOverlapDuration(int plannedTransitionDurationMs) {
    // Equal to the transition length, so the slides overlap for the whole effect.
    return computeDuration(plannedTransitionDurationMs);
  }
}
