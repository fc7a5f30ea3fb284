/*
 * Renders a title's lines into an offscreen bitmap and centers it, either drawn straight onto a
 * canvas or scheduled in a GL movie script with a zoom animation. createTextConfig measures the
 * text at a base font size and picks a font size and bitmap size that fit 90% of a target width.
 * renderTitleBitmap draws the lines centered into a bitmap of exactly that size, so both must be
 * given the same title. computeTitleScale turns the bitmap's proportions into a scale. draw uses
 * that scale for two overlapping copies, and animate uses it as the resting keyframe value.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;

class ZoomTitleGenerator extends TitleGenerator {
  /**
   * Result of createTextConfig: the font size to draw with and the padded bitmap size that the
   * lines must fit into.
   */
  private static class TextConfig {
    private float fontSize;
    private int width;
    private int height;
  }
  
  /**
   * A tension of 1.5 makes the zoom-in pass the target scale and then settle back to it.
   */
  private static final Interpolator overshootInterpolator = new OvershootInterpolator(1.5f);

  public ZoomTitleGenerator(int resId) {
    super("zoom", resId);
  }
  
  /**
   * Measures at a fixed base size of 30 and scales linearly. Example: canvasWidth 1000 and aspect
   * 16/9 give a 900 x 506.25 box; a widest line of 300 with 2 lines (height 60) gives ratios 3 and
   * 8.44, so font 90 and bitmap 972 x 189.
   */
  private TextConfig createTextConfig(Context context, final TitleGeneratorContext titleGeneratorContext, float aspectRatio, int canvasWidth) {
    String[] lines = splitLines(titleGeneratorContext.getTitle());
    
    int basicFontSize = 30;
    
    Paint p = createPaint(context, titleGeneratorContext, basicFontSize);
    
    float maxWidth = 0;
    for (String l : lines) {
      maxWidth = Math.max(maxWidth, TextHelper.measureTextWidth(l, p));
    }
    
    // Each line is counted as exactly one base font size tall, with no extra leading.
    float fullHeight = (lines.length * basicFontSize);
    float maxBitmapFraction = 0.9f;
    float canvasMaxWidth = canvasWidth*maxBitmapFraction;
    // The height limit comes from the width over the aspect ratio, which is 90% of the canvas
    // height.
    float canvasMaxHeight = canvasWidth * maxBitmapFraction / aspectRatio;
    float fontSizeRatioForWidth = canvasMaxWidth / maxWidth;
    float fontSizeRatioForHeight = canvasMaxHeight / fullHeight;
    
    // Taking the smaller ratio makes the text fit in both directions.
    float fontSizeRatio = Math.min(fontSizeRatioForWidth, fontSizeRatioForHeight);

    TextConfig config = new TextConfig();
    config.fontSize = basicFontSize*fontSizeRatio;
    // Adds 8% to the width and 5% to the height as a margin around the glyphs.
    config.width = (int)(maxWidth*fontSizeRatio*1.08f);
    config.height = (int)(fullHeight*fontSizeRatio * 1.05f);
    return config;
  }
  
  /**
   * Example: aspect 16/9 and a 972 x 189 bitmap (ratio about 5.14) give 0.6 / 5.14 ≈ 0.117, below
   * the 0.45 cap, so 0.117 is returned. Aspect 2 and a bitmap ratio of 0.5 give 1.2, above the 0.4
   * cap, so the result is 0.6 * (0.4 / 1.2) = 0.2.
   */
  private static float computeTitleScale(float aspectRatio, TextConfig textConfig) {
    float maxStringRelativeToCanvasWidth;
    // Landscape or square frames allow 60%, portrait frames 80%.
    if (aspectRatio>=1f) {
      maxStringRelativeToCanvasWidth = 0.6f;
    } else {
      maxStringRelativeToCanvasWidth = 0.8f;
    }
    
    float bitmapAspectRatio = textConfig.width / (float) textConfig.height;
    
    float titleScale = maxStringRelativeToCanvasWidth / bitmapAspectRatio;
    float maxTitleScaleY = 0.8f / aspectRatio;
    
    if (maxTitleScaleY<titleScale) {
      //we want to get a height ASPECT RATIO of maxTitleScaleY
      float ratio = maxTitleScaleY/titleScale;
      titleScale = maxStringRelativeToCanvasWidth *  ratio;
    }
    return titleScale;
  }

  /**
   * The text is drawn at the config's font size, so the config must come from createTextConfig for
   * the same title or lines may be clipped.
   */
  private Bitmap renderTitleBitmap(Context context, final TitleGeneratorContext titleGeneratorContext, TextConfig textConfig) {
    Paint p = createPaint(context, titleGeneratorContext,textConfig.fontSize);
    String[] lines = splitLines(titleGeneratorContext.getTitle());    
    float maxWidth = 0;

    for (String l : lines) {
      maxWidth = Math.max(maxWidth, TextHelper.measureTextWidth(l, p));
    }

    Bitmap b = createBitmap(textConfig.width, textConfig.height);

    Canvas c = new Canvas(b);
    String line = null;

    // The first baseline sits (n-1)/2 line steps above the centered baseline, so the block is
    // vertically centered; with 3 lines at 90 it starts 90 above center.
    float y = TextHelper.getTextY(0, textConfig.height, TextHelper.VAlign.CENTER, p) -  (lines.length-1)* 0.5f*textConfig.fontSize;
    
    for (int i=0; i<lines.length; ++i) {
      line = lines[i];

      // Each line is centered on its own, so shorter lines are indented.
      float x = TextHelper.getTextX(0, textConfig.width, TextHelper.HAlign.CENTER, p, line);


      c.drawText(line, x, y, p);
      y+=textConfig.fontSize;
    }
    return b;
  }
  
  @Override
  public void draw(Context context, Canvas canvas, final TitleGeneratorContext titleGeneratorContext) {
    float aspectRatio = canvas.getWidth()/(float) canvas.getHeight();
    TextConfig textConfig = createTextConfig(context, titleGeneratorContext,  aspectRatio, canvas.getWidth());

    Bitmap b = renderTitleBitmap(context, titleGeneratorContext, textConfig);
    
    float titleScale = computeTitleScale( aspectRatio, textConfig);
    
    // The post-operations run in order: move the bitmap center to the origin, scale, then move to
    // the canvas center, so the scaling happens about the bitmap's center.
    Matrix m = new Matrix();
    
    //Move to 0,0
    m.postTranslate(-b.getWidth()/2, -b.getHeight()/2);
    
    //titleScale is relative to the canvas width; convert it to a bitmap scale factor.
    float titleFittingScale = titleScale * canvas.getWidth() / b.getWidth();
    
    m.postScale(titleFittingScale, titleFittingScale);
    
    //Move to center
    m.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);    
    
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    p.setAlpha(200);
    canvas.drawBitmap(b, m, p);
    
    // Reset so the second copy is built from identity, not on top of the first transform.
    m.reset();

    //Move to 0,0
    m.postTranslate(-b.getWidth()/2, -b.getHeight()/2);

    // The second copy is 20% larger and fainter (alpha 120), layered over the first.
    m.postScale(titleFittingScale*1.2f, titleFittingScale*1.2f);

    //Move to center
    m.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);    
    
    p.setAlpha(120);
    canvas.drawBitmap(b, m, p);
  }

  /**
   * The outer config is sized from 80% of the texture size. It fixes the aspect ratio and the
   * scale, and the bitmap itself is rendered later.
   */
  @Override
  public void animate(final Context context, final GlAnimatedMovieScript script, final int startFrame, int durationFrames, final TitleGeneratorContext titleGeneratorContext) {
    
    final float aspectRatio = script.getAspectRatio();
    
    TextConfig textConfig = createTextConfig(context, titleGeneratorContext, aspectRatio, (int) (getTextureSize()*0.8f));
    
    // Renders lazily on the first load, sized from the loader's maxWidth. release drops the bitmap
    // so that the next load renders it again.
    BitmapProvider bitmapProvider = new BitmapProvider() {
      private Bitmap bitmap;

      @Override
      public boolean isLoaded() {
        return bitmap!=null;
      }
      
      @Override
      public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
        if (bitmap == null) {
          // Both configs are measured at the same base size, so their width/height ratio matches
          // the outer config's, apart from int truncation.
          TextConfig textConfig2 = createTextConfig(context, titleGeneratorContext, aspectRatio, (int) (maxWidth*0.8f));
          try {
            bitmap = renderTitleBitmap(context, titleGeneratorContext, textConfig2);
          } catch (OutOfMemoryError oom) {
            setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
          }
        } 
        return bitmap;
      }

      @Override
      public Bitmap getBitmap() {
        return bitmap;
      }

      @Override
      public void release(Context ctx) {
        bitmap = null;
      }

      @Override
      public float getAspectRatio(Context ctx) {
        return textConfig.width/(float) textConfig.height;
      }

      @Override
      public String getKey() {
        // The key comes from the identity hash, so each provider instance is distinct.
        return String.valueOf(hashCode());
      }
    };
    
    float titleScale = computeTitleScale( aspectRatio, textConfig);
    
    durationFrames = Math.min(durationFrames, 4000);
    
    // Zoom-in takes 35% of the duration, up to 600 frames, and zoom-out 15%, up to 300. With 2000
    // frames: 700 becomes 600, and 300 stays 300.
    int zoomInFrames = Math.min(600, (int) (0.35f*durationFrames));
    int zoomOutFrames = Math.min(300, (int)(0.15f*durationFrames));
    
    int zoomInEnd = startFrame+zoomInFrames;
    int zoomOutStart = startFrame+durationFrames-zoomOutFrames;
    
    GlScriptObject o = script.addBitmap(bitmapProvider, startFrame, durationFrames);
    // The range runs from 0 at the start to 4x at the end, and the keyframes hold titleScale
    // between zoomInEnd and zoomOutStart. The title grows in with an overshoot, holds, then
    // expands past its size.
    o.setScaleXRange(0f, titleScale * 4f);
    
    o.addScaleXKeyframeWithInterpolator(zoomInEnd, titleScale, overshootInterpolator);
    o.addScaleXKeyframe(zoomOutStart, titleScale);
    
    // Alpha goes from 0.5 up to 1 during the zoom-in, holds at 1, and fades to 0 during the
    // zoom-out.
    o.setAlphaRange(0.5f, 0f);
    o.addAlphaKeyframe(zoomInEnd, 1f);
    o.addAlphaKeyframe(zoomOutStart, 1f);
  }
}
