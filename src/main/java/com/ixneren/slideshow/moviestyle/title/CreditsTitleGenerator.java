/*
 * Scrolls title lines up the screen like end credits. Each line is an object that lives for one
 * visible-area crossing and starts a fixed step after the previous line. It fades in, then holds
 * full opacity. createLineObject and addAnimations compute the same step, so lifetimes and alpha
 * keyframes line up.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.model.SlideTitle;

public class CreditsTitleGenerator extends BaseLineTitleGenerator {

  public CreditsTitleGenerator(int picRes) {
    super("credits", picRes);
  }

  private int getVisibleLineCount(int realLineCount, float aspectRatio) {

    // Clamps to 5..10 lines, then divides by the aspect ratio and truncates: 3 lines at 16/9 give
    // 5 / 1.78 = 2, 12 lines give 10 / 1.78 = 5.
    int visibleLineCount = Math.max(5, realLineCount);
    visibleLineCount = Math.min(10, visibleLineCount);

    visibleLineCount = (int) (visibleLineCount / aspectRatio);
    return visibleLineCount;
  }

  @Override
  public FontModifier getDefaultFontModifier() {
    return FontModifier.REGULAR;
  }

  @Override
  void addAnimations(
      Context context,
      TitleGeneratorContext titleContext,
      GlAnimatedMovieScript script,
      CreditsTitleGenerator.TextAnimationInfo info,
      int startFrame,
      int durationFrames) {

    float aspectRatio = script.getAspectRatio();

    int visibleLineCount = getVisibleLineCount(info.getLineCount(), aspectRatio);
    float startFactor = durationFrames * 0.9f / (info.getLineCount() + visibleLineCount - 1);

    int objectDuration = (int) (visibleLineCount * startFactor);

    // Fade-in lasts a tenth of the lifetime, at most 250 frames.
    int fadeInFrames = Math.min(250, objectDuration / 10);

    for (LineAnimationInfo lineObject : info.getLines()) {
      GlScriptObject object = lineObject.getObject();
      int offset = (int) (lineObject.getIndex() * startFactor) + startFrame;
      // Position range spans from the bottom edge -1/aspectRatio to the top edge 1/aspectRatio.
      object.setPositionRange(0, -1 / aspectRatio, 0, 1 / aspectRatio);

      // Alpha starts at 0, reaches 1 after fadeInFrames and keeps 1 until fadeInFrames before the
      // lifetime ends.
      object.setAlpha(0);
      object.addAlphaKeyframe(offset + fadeInFrames, 1f);
      object.addAlphaKeyframe(offset + objectDuration - fadeInFrames, 1f);
    }
  }

  @Override
  GlScriptBitmapObject createLineObject(
      float aspectRatio,
      int lineCount,
      SlideTitle title,
      Context context,
      BitmapProvider bmProvider,
      int startFrame,
      int durationFrames,
      int renderedLine,
      String text) {
    int visibleLineCount = getVisibleLineCount(lineCount, aspectRatio);
    // Must use the same formula as addAnimations so each object's lifetime matches its scroll
    // offset.
    float startFactor = durationFrames * 0.9f / (lineCount + visibleLineCount - 1);

    return GlScriptBitmapObject.create(
        bmProvider, startFrame + (int) (startFactor * renderedLine),
        (int) (visibleLineCount * startFactor));
  }

  @Override
  LayoutGuidelines createGuidelines(TextAnimationInfo info, float aspectRatio) {
    LayoutGuidelines guidelines =
        new LayoutGuidelines(0.8f, getVisibleLineCount(info.getLineCount(), aspectRatio), 1);
    guidelines.setHAlign(TextHelper.HAlign.CENTER, 0);
    // Centered and bottom-aligned on the bottom edge, sized for the visible line count rather than
    // the real one.
    guidelines.setVAlign(TextHelper.VAlign.BOTTOM, -1f / aspectRatio);

    return guidelines;
  }

  @Override
  void layoutLines(
      Context context,
      TextAnimationInfo info,
      TitleGeneratorContext titleContext,
      float aspectRatio) {
    int visibleLineCount = getVisibleLineCount(info.getLineCount(), aspectRatio);
    // Static preview: splits the full height 2/aspectRatio into visibleLineCount rows from the top
    // and hides lines beyond them; at 16/9 with 4 rows each row is 0.28 high.
    float yOffset = 2f / aspectRatio / visibleLineCount;
    for (int lineIndex = 0; lineIndex < info.getLines().size(); lineIndex++) {
      LineAnimationInfo lineObject = info.getLines().get(lineIndex);
      GlScriptObject object = lineObject.getObject();
      if (object == null) {
        continue;
      }

      if (lineIndex < visibleLineCount) {
        object.setPosition(0, 1f / aspectRatio - (lineIndex + 0.5f) * yOffset);
      } else {
        object.setAlpha(0f);
      }
    }
  }

  @Override
  int getTitleDuration(SlideTitle title) {
    return 600000;
  }
}
