/*
 * Animates title lines as a tilted crawl: each line is its own bitmap object that slides from the
 * bottom edge toward the centre while leaning back and narrowing. createLineObject and
 * addAnimations cut the duration into the same equal slices, so each object's lifetime matches its
 * keyframes. layoutLines arranges the lines for a single still frame. The number of slots comes
 * only from the aspect ratio, through getLineCount.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.model.SlideTitle;

public class StarWarsTitleGenerator extends BaseLineTitleGenerator {
  /**
   * Shared by every line and instance; it eases the slide so each line slows as it nears the
   * centre.
   */
  public static final DecelerateInterpolator interpolator = new DecelerateInterpolator();

  public StarWarsTitleGenerator(int drawableId) {
    super("star_wars", drawableId);
  }

  @Override
  void addAnimations(Context context, TitleGeneratorContext gc,
      GlAnimatedMovieScript script, TextAnimationInfo info, int startFrame,
      int duration) {
    float aspectRatio = script.getAspectRatio();

    int animLines = getLineCount(info.getLineCount(), aspectRatio);
    // Line i starts i * animFactor frames in, and every line stays for animLines steps. E.g.
    // duration 10000, 3 lines, 16:9 gives 5 slots: 10000 / 7 = 1428 (int / int), each line 7140,
    // and the last line ends at 9996.
    float animFactor = duration / (info.getLineCount() + animLines - 1);
    int linesAnimationDuration = (int)(animLines * animFactor);
    
    // The fade window is a quarter of a line's span, capped at 500; with the 7140 example it is
    // 500.
    int alphaFade = Math.min(500, linesAnimationDuration / 4);

    for (LineAnimationInfo lai : info.getLines()) {
      GlScriptObject o = lai.getObject();
      
      int lineStartFrame = (int)(lai.getIndex() * animFactor) + startFrame;

      // Position runs from y = -1/aspectRatio, the bottom edge in the mapping drawBitmapObjects
      // uses, up to y = 0.
      o.setPositionRangeWithInterpolator(0, -1f / aspectRatio, 0, 0, interpolator);
      o.setRotationXRange(60 + 20f / aspectRatio, 60);
      // The laid-out width is read before the range replaces it, so the 3x to 0.5x change is
      // relative to the line's own scale.
      float scale = o.getScaleX(o.getStartFrame());
      o.setScaleXRange(scale * 3, scale * 0.5f);
      o.setScaleYRange(1, 0.6f);
      
      // Alpha stays full from the line's start until alphaFade frames before its span ends.
      o.setAlpha(0);
      o.addAlphaKeyframe(lineStartFrame, 1);
      o.addAlphaKeyframe(lineStartFrame + linesAnimationDuration - alphaFade, 1);
    }

  }

  @Override
  GlScriptBitmapObject createLineObject(float aspectRatio, int totalLineCount, SlideTitle slideTitle,
      Context context, BitmapProvider bitmapProvider, int startFrame, int duration, int lineNum,
      String line) {
    // Mirrors the timing split in addAnimations. The duration is cut into (lines + slots - 1)
    // slices; each line spans animLines slices and starts lineNum slices later.
    int animLines = getLineCount(totalLineCount, aspectRatio);
    float animFactor = duration / (totalLineCount + animLines - 1);
    int lineDuration = (int)((animLines) * animFactor);

    int lineStartFrame = startFrame + (int)(animFactor * lineNum);
    return GlScriptBitmapObject.create(bitmapProvider, lineStartFrame, lineDuration);

  }

  @Override
  LayoutGuidelines createGuidelines(TextAnimationInfo info, float aspectRatio) {
    LayoutGuidelines lg = new LayoutGuidelines(1, getLineCount(info.getLineCount(), aspectRatio), 1);
    lg.setHAlign(TextHelper.HAlign.CENTER, 0f);
    lg.setVAlign(TextHelper.VAlign.BOTTOM, -1f / aspectRatio);

    return lg;
  }

  @Override
  void layoutLines(Context context, TextAnimationInfo info,
      TitleGeneratorContext generatorContext, float aspectRatio) {

    int maxLines = getLineCount(info.getLineCount(), aspectRatio);
    // The frame is 2 / aspectRatio tall, split into maxLines equal slots.
    float lineHeight = 2f / aspectRatio / maxLines;

    for (int i = 0; i < info.getLines().size(); i++) {
      LineAnimationInfo lai = info.getLines().get(i);
      GlScriptObject o = lai.getObject();
      
      if (o == null) {
        continue;
      }

      if (i < maxLines) {
        float top = -1f / aspectRatio;
        float bottom = 1f / aspectRatio;

        float y = top + lineHeight * ((float)i + 0.5f);

        o.setPosition(0, Range2F.remap(top, bottom, y, 0.5f / aspectRatio, top));
        o.setScaleX(o.getScaleX(o.getStartFrame()) * Range2F.remap(0, info.getLines().size(), i, 0.5f, 3f));
        o.setRotationX(60);
      } else {
        // Lines past the slot count are hidden in the still frame.
        o.setAlpha(0);
      }
    }
  }
  
  /**
   * The line count is not used; 16:9 gives (int) 5.6 = 5 slots, a square frame 10.
   */
  private int getLineCount(int lines, float ar) {
    return (int)(10f / ar);
  }

  @Override
  int getTitleDuration(SlideTitle slideTitle) {
    // The same value for every title.
    return 600000;
  }
}
