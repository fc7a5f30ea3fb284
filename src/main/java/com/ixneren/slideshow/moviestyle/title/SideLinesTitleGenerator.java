/*
 * Title style that shows one text line at a time inside a horizontal bar of contrasting color.
 * getLineColor picks black or white from the title color's luminance. beforeDraw uses that color
 * for the translucent box in the static preview. addAnimations uses it for a bar that slides
 * across while each line slides in from one side and out the other, alternating direction. Line
 * timings come from lengthFrames and the line count, so consecutive lines follow without a gap and
 * the bar leaves right after the last one.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.Colors;
import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.PathBitmapProvider;
import com.ixneren.slideshow.model.SlideTitle;

import java.util.List;

public class SideLinesTitleGenerator extends BaseLineTitleGenerator {

  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

  public SideLinesTitleGenerator(int titleIconResourceId) {
    super("side_lines", titleIconResourceId);
  }
  /**
   * A low byte of luminance of 96 or more, on a 0 to 255 scale, gives black lines; darker title
   * colors give white.
   */
  private int getLineColor(TitleGeneratorContext titleContext) {
  	int bgColor = getColor(titleContext);
  	int brightness = Colors.getColorLuminance(bgColor) & 0xff;
  	if (brightness >= 96) {
  		return Color.BLACK;
  	} else {
  		return Color.WHITE;
  	}
  }
  
  @Override
  void layoutLines(Context context, TextAnimationInfo textAnimationInfo,
      TitleGeneratorContext titleContext, float aspectRatio) {
    // Only the first line is placed in the static layout; the others are hidden, matching the
    // animation's one-line-at-a-time display.
    boolean isFirst = true;
    for (LineAnimationInfo lineInfo : textAnimationInfo.getLines()) {
      GlScriptObject obj = lineInfo.getObject();
      if (isFirst) {
        isFirst = false;
        obj.setPosition(0, 0);
      } else {
        obj.setAlpha(0);
      }
    }
  }

  @Override
  int getTitleDuration(SlideTitle title) {
    String[] lines = splitLines(title);
    // Each line needs at least 2500 * 1.4 = 3500 frames, so three lines need 10500 frames.
    return Math.max(super.getTitleDuration(title), (int) (lines.length * 2500 * 1.4f));
  }
  
  @Override
  GlScriptBitmapObject createLineObject(float aspectRatio, int lineCount,
      SlideTitle slideTitle, Context context,
      BitmapProvider internalTexturedBitmapProvider, int startFrame,
      int lengthFrames, int lineIndex, String line) {

    return super.createLineObject(aspectRatio, lineCount, slideTitle, context,
        internalTexturedBitmapProvider, startFrame, lengthFrames, lineIndex, line);
  }

  @Override
  void beforeDraw(Context context, TextAnimationInfo textAnimationInfo,
      TitleGeneratorContext titleContext, Canvas canvas) {
    // The box width is the longest line's horizontal scale plus 5%, taken as a fraction of the
    // canvas width. Its half height is the half width divided by the line's length, used as a
    // width-to-height ratio. Example: a canvas 1000 wide, scale 0.7 and length 7 give a half width
    // of 367.5 and a half height of 52.5 around the center. Alpha 70% is 178 of 255.
    LineAnimationInfo longestLineInfo = textAnimationInfo.getLongestLine(context);
    float xScaleFactor = 1.05f;
    float lineLength = longestLineInfo.getLength();
    GlScriptBitmapObject obj = longestLineInfo.getObject();
    float longestLineScaleX = obj.getScaleX(0);
    float boxWidth = longestLineScaleX * xScaleFactor;
    
    int color = getLineColor(titleContext);
    
    Paint bgPaint = new Paint();
    bgPaint.setStyle(Paint.Style.FILL);
    bgPaint.setColor(color);
    bgPaint.setAlpha(70 * 255 / 100);

    int hOffset = canvas.getWidth() / 2;
    int vOffset = canvas.getHeight() / 2;
    
    float boxHalfWidth = canvas.getWidth() * boxWidth / 2;
    float boxHalfHeight = boxHalfWidth / lineLength;
    
    
    canvas.drawRect(hOffset - boxHalfWidth, vOffset - boxHalfHeight,
        hOffset + boxHalfWidth, vOffset + boxHalfHeight, bgPaint);
  }
  
  @Override
  void addAnimations(Context context, TitleGeneratorContext titleContext, GlAnimatedMovieScript animatedMovieScript,
      TextAnimationInfo textAnimationInfo, int startFrame, int lengthFrames) {
    
    int linesCount = textAnimationInfo.getLines().size();
    
    // 60% of lengthFrames is shared among the lines as hold time, capped at 2500 each. The other
    // 40% is split into two transitions per line plus two more. Example: lengthFrames 10000 and
    // two lines give linesInterval 2500, lineTransitionInterval 666 and totalLinesAnimationLength
    // 8996, so the cap leaves frames unused at the end.
    int linesInterval = Math.min(((int)(0.6f*lengthFrames)) / linesCount, 2500);
    int lineTransitionInterval = (lengthFrames - ((int)(0.6f*lengthFrames)))/(1 + 2*linesCount + 1);
    int lineMargin = 2*lineTransitionInterval;
    int totalLinesAnimationLength = lineMargin + (lineMargin+linesInterval) * linesCount;
    
    LineAnimationInfo longestLineInfo = textAnimationInfo.getLongestLine(context);
    float lineWidth = longestLineInfo.getLength();
    float xScaleFactor = 1.05f;
    float boxWidth = longestLineInfo.getObject().getScaleX(startFrame) * xScaleFactor;
    
    List<LineAnimationInfo> lines = textAnimationInfo.getLines();
    GlScriptBitmapObject firstLineObject = lines.get(0).getObject();
    GlScriptBitmapObject lastLineObject = lines.get(linesCount-1).getObject();
    // Both clip objects span the same frames as the bar. One is inserted before the first line
    // object and one after the last, so they bracket the line objects in the script's order.
    GlScriptObject bgClipRectHTop = animatedMovieScript.insertClipRectOutside(animatedMovieScript.indexOfObject(firstLineObject), startFrame, totalLinesAnimationLength);
    bgClipRectHTop.setScaleX(boxWidth);
    bgClipRectHTop.setScaleY(3);
    
    animatedMovieScript.insertClipRect(animatedMovieScript.indexOfObject(lastLineObject)+1, startFrame, totalLinesAnimationLength);
    
    int lineColor = getLineColor(titleContext);
    Path bgPath = new Path();

    // The bar is a rectangle 2 units wide and 2 / lineWidth tall, the same proportion as the
    // preview box.
    float yLineWidth = 1.0f / lineWidth;

    bgPath.moveTo(-1f, -yLineWidth);
    bgPath.lineTo(1f, -yLineWidth);
    bgPath.lineTo(1f, yLineWidth);
    bgPath.lineTo(-1f, yLineWidth);
    bgPath.close();

    PathBitmapProvider bgBitmap = new PathBitmapProvider(bgPath, lineWidth, lineColor);
    
    GlScriptObject bgLineObject = animatedMovieScript.insertBitmap(animatedMovieScript.indexOfObject(firstLineObject), bgBitmap, startFrame, totalLinesAnimationLength);
    bgLineObject.setScaleX(boxWidth);
    bgLineObject.setAlpha(0.7f);
    // The bar enters from x = -2, decelerating until startFrame + lineTransitionInterval. It holds
    // at the center, then accelerates out to x = 2 over the final transition.
    bgLineObject.setPositionRange(-2f, 0, 2f, 0);
    
    int startInterval = startFrame + lineTransitionInterval; 
    bgLineObject.addPositionKeyframeWithInterpolator(startInterval, 0, 0, decelerateInterpolator);
    bgLineObject.addPositionKeyframe(startFrame+totalLinesAnimationLength-lineTransitionInterval, 0, 0);
    bgLineObject.addPositionKeyframeWithInterpolator(startFrame+totalLinesAnimationLength, 2f, 0, accelerateInterpolator);
    
    // Each line is invisible until its startInterval and appears on the next frame at x = -2 or 2.
    // It decelerates to the center over one transition, holds for linesInterval, slides to the
    // opposite side over another transition and vanishes on its last frame. The next line starts
    // just as the previous one leaves. In the example above, the lines occupy frames 666 to 4498
    // and 4498 to 8330 after startFrame, and the bar starts leaving at 8330.
    boolean emergeFromLeft = false;
    for (LineAnimationInfo lineInfo : textAnimationInfo.getLines()) {
      GlScriptObject obj = lineInfo.getObject();
      
      obj.setPosition(0, 0);
      
      obj.setAlpha(0);
      obj.addAlphaKeyframe(startInterval, 0);
      obj.addAlphaKeyframe(startInterval+1, 1);
      obj.addPositionKeyframe(startInterval, emergeFromLeft ? 2 : -2, 0);
      obj.addPositionKeyframeWithInterpolator(startInterval + lineTransitionInterval, 0, 0, decelerateInterpolator);
      obj.addPositionKeyframe(startInterval + lineTransitionInterval + linesInterval, 0, 0);
      obj.addPositionKeyframe(startInterval + 2*lineTransitionInterval + linesInterval, emergeFromLeft ? -2 : 2, 0);
      obj.addAlphaKeyframe(startInterval + 2*lineTransitionInterval + linesInterval-1, 1);
      obj.addAlphaKeyframe(startInterval + 2*lineTransitionInterval + linesInterval, 0);
      
      emergeFromLeft = !emergeFromLeft;
      
      startInterval += 2*lineTransitionInterval + linesInterval;
    }
  }

  @Override
  LayoutGuidelines createGuidelines(TextAnimationInfo textAnimationInfo, float lineSpacing) {
    LayoutGuidelines lg = new LayoutGuidelines(0.7f, 1, 0.3f);
    lg.setHAlign(TextHelper.HAlign.CENTER, 0);
    lg.setVAlign(TextHelper.VAlign.CENTER, 0);
    return lg;
  }
}
