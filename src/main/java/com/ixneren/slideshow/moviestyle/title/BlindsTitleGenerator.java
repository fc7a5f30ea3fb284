/*
 * Animates a title line by line like swinging blinds. Each line drops in from above the top edge,
 * turned 90 degrees about X with a small random Y tilt, and overshoots into its laid-out place. It
 * then sways in 2500-frame cycles, with even and odd lines tilting opposite ways, and finally
 * flips back and leaves past the top edge. Lines hang from the upper left, or from the upper right
 * for right-to-left text, and layoutLines gives the static preview the same mid-sway pose.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;

public class BlindsTitleGenerator extends BaseLineTitleGenerator {

  private static final Interpolator overshootInterpolator = new OvershootInterpolator();
  private static final Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
  private static final Interpolator anticipateInterpolator = new AnticipateInterpolator();

  public BlindsTitleGenerator(int picRes) {
    super("blinds", picRes);
  }

  @Override
  LayoutGuidelines createGuidelines(TextAnimationInfo info, float aspectRatio) {
    LayoutGuidelines guidelines = new LayoutGuidelines(0.8f, info.getLineCount(), 0.7f);

    // Right-to-left lines hang from the right edge at 0.9, others from the left edge at -0.9; the
    // block's top sits at 80% of the top edge 1/aspectRatio.
    if (isRightToLeft(info)) {
      guidelines.setHAlign(TextHelper.HAlign.RIGHT, 0.9f);
    } else {
      guidelines.setHAlign(TextHelper.HAlign.LEFT, -0.9f);
    }
    guidelines.setVAlign(TextHelper.VAlign.TOP, (1 / aspectRatio) * 0.8f);

    return guidelines;
  }

  @Override
  void addAnimations(
      Context context,
      TitleGeneratorContext titleContext,
      GlAnimatedMovieScript script,
      TextAnimationInfo info,
      int startFrame,
      int durationFrames) {
    float aspectRatio = script.getAspectRatio();

    // Move-in takes 35% of the duration (at most 1500) and the exit 30% (at most 1000); for 6000
    // frames that leaves 3500 frames, room for one full 2500-frame sway, and the remainder is
    // spent at rest.
    int fadeIn = (int) (0.35f * durationFrames);
    fadeIn = MathF.minInt(fadeIn, 1500);
    int fadeOut = (int) (0.3f * durationFrames);
    fadeOut = MathF.minInt(fadeOut, 1000);

    int lastFrame = startFrame + durationFrames;
    int fadeOutAnimationStart = lastFrame - fadeOut;

    int moveInStart = startFrame + fadeIn;

    int flipFrames = 2500;
    int oscilations = (durationFrames - fadeIn - fadeOut) / flipFrames;

    for (LineAnimationInfo lineObject : info.getLines()) {
      GlScriptObject object = lineObject.getObject();

      Point2F origPos = object.getPosition(startFrame);
      // Even lines start at -90 and odd at +90 degrees; the Y tilt falls between 0 and 10 degrees
      // and returns to 0 on arrival.
      float rx = lineObject.getIndex() % 2 == 0 ? -90 : 90;
      float ry = 5 + 10 * (titleContext.getRandom().nextFloat() - 0.5f);

      // Starts 0.3 above the top edge and overshoots into its original position by moveInStart.
      object.addPositionKeyframe(startFrame, origPos.x, 1 / aspectRatio + 0.3f);
      object.addRotationXKeyframe(startFrame, rx);
      object.addRotationYKeyframe(startFrame, ry);

      object.addPositionKeyframeWithInterpolator(moveInStart, origPos.x, origPos.y,
          overshootInterpolator);
      object.addRotationXKeyframeWithInterpolator(moveInStart, 0, overshootInterpolator);
      object.addRotationYKeyframeWithInterpolator(moveInStart, 0, overshootInterpolator);

      for (int i = 0; i < oscilations; i++) {
        int startFlipFrame = moveInStart + i * flipFrames;
        // Each sway raises line i by 0.1 * i and tilts it to plus or minus 50 degrees at
        // mid-cycle, then returns it to rest at the cycle end.
        float rxOffset = 0.1f * lineObject.getIndex();
        object
            .addPositionKeyframeWithInterpolator(startFlipFrame + flipFrames / 2, origPos.x,
                origPos.y + rxOffset, accelerateInterpolator);
        object.addPositionKeyframeWithInterpolator(startFlipFrame + flipFrames, origPos.x,
            origPos.y, accelerateInterpolator);

        object.addRotationXKeyframeWithInterpolator(startFlipFrame + flipFrames / 2,
            lineObject.getIndex() % 2 == 0 ? -50 : 50, accelerateInterpolator);
        object.addRotationXKeyframeWithInterpolator(startFlipFrame + flipFrames, 0,
            accelerateInterpolator);
      }

      // Holds the rest pose until the exit, so the exit tween starts from it rather than from the
      // last sway keyframe.
      object.addPositionKeyframe(fadeOutAnimationStart + 1, origPos.x, origPos.y);
      object.addRotationXKeyframe(fadeOutAnimationStart + 1, 0);

      rx = lineObject.getIndex() % 2 == 0 ? -90 : 90;
      // The anticipate interpolator pulls the line back before it leaves above the top edge while
      // flipping to plus or minus 90 degrees.
      object.addPositionKeyframeWithInterpolator(lastFrame, origPos.x, 0.1f + 1 / aspectRatio,
          anticipateInterpolator);
      object.addRotationXKeyframe(lastFrame, rx);
    }
  }

  @Override
  void layoutLines(
      Context context,
      TextAnimationInfo info,
      TitleGeneratorContext titleGeneratorContext,
      float aspectRatio) {
    for (int lineIndex = 0; lineIndex < info.getLines().size(); lineIndex++) {
      LineAnimationInfo lineObject = info.getLines().get(lineIndex);
      GlScriptObject object = lineObject.getObject();
      if (object == null) {
        continue;
      }

      Point2F pos = object.getPosition(object.getStartFrame());
      // Shifts line i up by 0.1 * i and tilts alternate lines by plus or minus 50 degrees, as in
      // mid-sway.
      object.setPosition(pos.x, pos.y + 0.1f * lineIndex);

      float rx = lineIndex % 2 == 0 ? -50 : 50;
      object.setRotationX(rx);

    }
  }
}
