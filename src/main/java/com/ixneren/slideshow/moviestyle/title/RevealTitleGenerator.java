/*
 * Builds a title revealed by a bar in the title color: the bar widens from nothing, sweeps across
 * the text while clip rects open, holds, sweeps back and shrinks away. createTextConfig picks a
 * text size and bitmap size, and computeRevealScale picks the share of the frame width the text
 * spans. draw uses both to paint a still frame with the text and an underline. animate schedules
 * the bar, two clip rects and a lazily rendered text bitmap in the movie script.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;

class RevealTitleGenerator extends TitleGenerator {

  private static class TextConfig {
    private float textSize;
    private int width;
    private int height;
  }

  private static final Interpolator decelerateInterpolator
      = new DecelerateInterpolator();

  public RevealTitleGenerator(int nameResId) {
    super("reveal", nameResId);
  }

  /**
   * Measures at size 30, then scales linearly to fit. Example: maxWidth 1000 and aspect 16/9 give
   * a 900 by 506.25 budget. A widest line of 300 over two lines (height 60) gives scale = min(3,
   * 8.44) = 3, so size 90, width 972 and height 189.
   */
  private TextConfig createTextConfig(
      Context applicationContext,
      TitleGeneratorContext titleGeneratorContext,
      float aspectRatio,
      int maxWidth) {
    String[] lines = splitLines(titleGeneratorContext.getTitle());

    Paint paint =
        createPaint(applicationContext, titleGeneratorContext, 30);
    float maxWidthInLine = 0;
    for (String line : lines) {
      maxWidthInLine = Math.max(
          maxWidthInLine,
          TextHelper.measureTextWidth(line, paint));
    }

    // Each line is counted as exactly 30 pixels tall, the measuring size, so height scales by the
    // same factor as width.
    float sumHeightInLines = lines.length * 30;
    float maxDrawWidth = maxWidth * 0.9f;
    float maxDrawHeight = maxDrawWidth / aspectRatio;

    // same scale for both directions, limited by the widest line and by the total height
    float scale = Math.min(maxDrawWidth / maxWidthInLine,
        maxDrawHeight / sumHeightInLines);

    TextConfig textConfig = new TextConfig();
    textConfig.textSize = scale * 30;
    textConfig.width = (int) (maxWidthInLine * scale * 1.08f);
    textConfig.height = (int) (sumHeightInLines * scale * 1.05f);
    return textConfig;
  }

  /**
   * Returns 0.6 for landscape or square frames and 0.8 for portrait. That value is reduced in
   * proportion when the text, at that width, would be taller than 0.8/aspectRatio in the same
   * width-relative units. Example: aspect 16/9 and a 300 by 600 config give 0.6 × 2 = 1.2 against
   * a limit of 0.45, so the result is 0.6 × 0.45 / 1.2 = 0.225.
   */
  private static float computeRevealScale(float aspectRatio, TextConfig
      textConfig) {
    float maxScale =
        aspectRatio >= 1 ? 0.6f : 0.8f;
    float scaledTextHeight = maxScale / textConfig.width * textConfig.height;
    float maxTextHeight = 1.0f/aspectRatio * .8f;
    float revealScale =
        maxTextHeight < scaledTextHeight
            ? maxScale * (maxTextHeight / scaledTextHeight)
            : maxScale;

    return revealScale;
  }

  private Bitmap renderTextBitmap(
      Context applicationContext,
      TitleGeneratorContext titleGeneratorContext,
      float aspectRatio,
      TextConfig textConfig) {
    final Paint paint =
        createPaint(applicationContext, titleGeneratorContext, textConfig.textSize);
    final String[] lines = splitLines(titleGeneratorContext.getTitle());
    float maxWidthInLine = 0;
    for (String line : lines) {
      maxWidthInLine = Math.max(
          maxWidthInLine,
          TextHelper.measureTextWidth(line, paint));
    }

    final Bitmap textBitmap = createBitmap(textConfig.width, textConfig.height);
    final Canvas canvas = new Canvas(textBitmap);

    // getTextY gives the baseline for one centered line. Moving it up half a text size per extra
    // line centers the block, and each later baseline is one text size lower; two lines of size 90
    // sit 45 above and 45 below.
    float y = TextHelper.getTextY(0, textConfig.height,
        TextHelper.VAlign.CENTER, paint);
    y -= 0.5f * textConfig.textSize * (lines.length - 1);
    for (String line : lines) {
      final float x =
          TextHelper.getTextX(0, textConfig.width,
              TextHelper.HAlign.CENTER,
              paint, line);
      canvas.drawText(line, x, y, paint);
      y += textConfig.textSize;
    }
    return textBitmap;
  }

  @Override
  public void draw(Context applicationContext, Canvas canvas,
                    TitleGeneratorContext titleGeneratorContext) {
    float aspectRatio = (float)canvas.getWidth() / canvas.getHeight();
    final TextConfig textConfig = createTextConfig(
        applicationContext, titleGeneratorContext,
        aspectRatio, canvas.getWidth());
    final Bitmap textBitmap = renderTextBitmap(applicationContext, titleGeneratorContext, aspectRatio,
        textConfig);

    float revealScale = computeRevealScale(aspectRatio, textConfig);

    // The center is moved to the origin first so the scale happens about it, then it is moved to
    // the canvas center.
    Matrix translateMatrix = new Matrix();
    translateMatrix.postTranslate(-textBitmap.getWidth() / 2,
        -textBitmap.getHeight() / 2);
    // Makes the drawn width revealScale × canvas width, e.g. 0.6 × 1920 = 1152 pixels whatever the
    // bitmap width.
    float textToViewScale = revealScale * canvas.getWidth() / textBitmap.getWidth();
    translateMatrix.postScale(textToViewScale, textToViewScale);
    translateMatrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);
    Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    canvas.drawBitmap(textBitmap, translateMatrix, bitmapPaint);

    float lineWidth = textBitmap.getWidth() * textToViewScale;
    float lineHeight = textBitmap.getHeight() * textToViewScale;
    float lineLeft = (canvas.getWidth() - lineWidth) / 2;
    // The underline runs along the bottom edge of the scaled text and is 1.5% of the canvas height
    // thick.
    float lineTop = (canvas.getHeight() - lineHeight) / 2 + lineHeight;
    bitmapPaint.setColor(getColor(titleGeneratorContext));
    bitmapPaint.setStrokeWidth(canvas.getHeight() * .015f);
    canvas.drawLine(lineLeft, lineTop, lineLeft + lineWidth, lineTop, bitmapPaint);
  }

  @Override
  public void animate(final Context applicationContext, GlAnimatedMovieScript movieScript,
                      int startFrame, int duration,
                      final TitleGeneratorContext titleGeneratorContext) {

    final float aspectRatio = movieScript.getAspectRatio();
    final TextConfig textConfig = createTextConfig(
        applicationContext, titleGeneratorContext,
        aspectRatio, (int)(getTextureSize() * .8f));

    final BitmapProvider bitmapProvider =
        new BitmapProvider() {
          private Bitmap cachedBitmap;

          @Override
          public Bitmap getBitmap() {
            return cachedBitmap;
          }

          @Override
          public String getKey() {
            return String.valueOf(this.hashCode());
          }

          @Override
          public boolean isLoaded() {
            return cachedBitmap != null;
          }

          @Override
          public Bitmap loadBitmap(Context applicationContext, int width, int height) {
            if (cachedBitmap == null) {
              try {
                final TextConfig textConfig = createTextConfig(
                    applicationContext, titleGeneratorContext,
                    aspectRatio, (int)(width * .8f));
                cachedBitmap = renderTextBitmap(applicationContext, titleGeneratorContext, aspectRatio,
                    textConfig);
              } catch (OutOfMemoryError e) {
                setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
              }
            }
            return cachedBitmap;
          }

          @Override
          public float getAspectRatio(Context applicationContext) {
            return (float)textConfig.width / textConfig.height;
          }

          @Override
          public void release(Context applicationContext) {
            cachedBitmap = null;
          }
        };

    float revealScale = computeRevealScale(aspectRatio, textConfig);
    // topOffset is the text height when its width is revealScale. The bar starts at +topOffset and
    // sweeps to −topOffset.
    float topOffset =
        revealScale / textConfig.width * textConfig.height;


    // Everything happens within openTime. For duration 4000: clipPreTime = min(500, 720) = 500,
    // opening and closing take min(600, 800) = 600 each, and clipPostTime = 300. The bar grows
    // over 0..500, sweeps over 500..1100, holds until 3100, sweeps back over 3100..3700 and
    // shrinks over 3700..4000.
    int openTime = Math.min(4000, duration);
    int clipPreTime = Math.min(500, (int)(openTime*0.18f));
    int lineOpenTime = (int)(openTime*0.2f);
    int clipOpeningTime = Math.min(600, lineOpenTime);
    int clipClosingTime = Math.min(600, lineOpenTime);
    int clipPostTime = Math.min(300, (int)(openTime*0.15f));

    // a small solid bitmap in the title color, stretched into the revealing line
    Bitmap emptyBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
    emptyBitmap.eraseColor(getColor(titleGeneratorContext));
    GlScriptObject emptyObject = movieScript.addMemoryBitmap(emptyBitmap, startFrame, openTime);
    emptyObject.setScaleX(revealScale);
    emptyObject.setScaleY(revealScale*.025f);
    emptyObject.setPosition(0f, topOffset);

    emptyObject.addScaleXKeyframe(startFrame, 0);
    emptyObject.addScaleXKeyframeWithInterpolator(
        startFrame + clipPreTime, revealScale, decelerateInterpolator);
    emptyObject.addScaleXKeyframe(
        startFrame + openTime - clipPostTime, revealScale);
    emptyObject.addScaleXKeyframeWithInterpolator(
        startFrame + openTime, 0, decelerateInterpolator);


    // Thickness starts and ends at four times its resting value, so the bar is thick while short.
    emptyObject.addScaleYKeyframe(startFrame, revealScale*.025f*4);
    emptyObject.addScaleYKeyframe(startFrame + clipPreTime, revealScale*.025f);
    emptyObject.addScaleYKeyframe(
        startFrame + openTime - clipPostTime, revealScale*.025f);
    emptyObject.addScaleYKeyframe(startFrame + openTime, revealScale*.025f*4);


    emptyObject.addPositionKeyframe(startFrame, 0, topOffset);
    emptyObject.addPositionKeyframe(startFrame + clipPreTime, 0, topOffset);
    emptyObject.addPositionKeyframeWithInterpolator(
        startFrame + clipPreTime + clipOpeningTime,
        0, -topOffset,
        decelerateInterpolator);
    emptyObject.addPositionKeyframe(
        startFrame + openTime - clipPostTime - clipClosingTime, 0, -topOffset);
    emptyObject.addPositionKeyframeWithInterpolator(
        startFrame + openTime - clipPostTime, 0, topOffset, decelerateInterpolator);
    emptyObject.addPositionKeyframe(startFrame + openTime, 0, topOffset);

    // open top clip
    GlScriptObject topClipObject = movieScript.addClipRectOutside(startFrame + clipPreTime, clipOpeningTime);
    topClipObject.setScaleX(1);
    topClipObject.addScaleYKeyframe(startFrame + clipPreTime, 0);
    topClipObject.addScaleYKeyframeWithInterpolator(
        startFrame + clipPreTime + clipOpeningTime,
        2 * topOffset * aspectRatio, decelerateInterpolator);
    topClipObject.setPosition(0, topOffset);

    // clip the bottom as well, so the line moves up and down
    GlScriptObject bottomClipObject = movieScript.addClipRectOutside(
        startFrame + openTime - clipPostTime - clipClosingTime, clipClosingTime);
    bottomClipObject.setScaleX(1);
    bottomClipObject.addScaleYKeyframe(
        startFrame + openTime - clipPostTime - clipClosingTime, 2 * topOffset * aspectRatio);
    bottomClipObject.addScaleYKeyframeWithInterpolator(
        startFrame + openTime - clipPostTime, 0, decelerateInterpolator);
    bottomClipObject.setPosition(0, topOffset);

    // The text lives only between the bar's growth and its shrinking, e.g. 500..3700 for duration
    // 4000.
    GlScriptBitmapObject bitmapObject = movieScript.addBitmap(bitmapProvider,
        startFrame + clipPreTime, openTime - clipPreTime - clipPostTime);
    bitmapObject.setScaleX(revealScale);
    bitmapObject.markPrepared();
  }
}
