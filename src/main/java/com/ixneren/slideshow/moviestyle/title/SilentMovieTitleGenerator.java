/*
 * Title style that draws the text with a white glow over a stretched background drawable, by
 * default in the catalog's regular serif font, narrowed horizontally. renderTitleBitmap builds the
 * whole frame-sized image. draw places it on the canvas at half opacity. animate wraps it in a
 * lazily loaded provider shown for at most the first half of the title, fading in and held at full
 * opacity until near its end.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.lib.R;

class SilentMovieTitleGenerator extends TitleGenerator {

  public SilentMovieTitleGenerator(int titleIconResourceId) {
    super("silent_movie", titleIconResourceId);
  }

  private Bitmap renderTitleBitmap(Context context, TitleGeneratorContext titleContext, float aspectRatio, int width) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(30);
    paint.setTypeface(getTypeface(context, titleContext.getTitle()));
    paint.setTextScaleX(0.66f);
    String[] lines = splitLines(titleContext.getTitle());
    float maxLineWidth = 0;
    for (String line : lines) {
      maxLineWidth = Math.max(maxLineWidth, TextHelper.measureTextWidth(line, paint));
    }
    int height = (int) (width / aspectRatio);
    float maxTextWidth = width * 0.7f;
    float factorReduceTextWidth = 0.6f;
    float maxTextHeight = height * factorReduceTextWidth;
    float desiredFontSize = 30f * (maxTextWidth / maxLineWidth);
    float textHeight = lines.length * desiredFontSize;
    if (textHeight > maxTextHeight) {
      desiredFontSize *= maxTextHeight / textHeight;
    }
    
    paint.setTextSize(desiredFontSize);
    // The shadow radius equals the font size, so the white glow scales with the text.
    paint.setShadowLayer(desiredFontSize, 0, 0, Color.WHITE);

    maxLineWidth = 0;
    for (String line : lines) {
      maxLineWidth = Math.max(maxLineWidth, TextHelper.measureTextWidth(line, paint));
    }


    
    Bitmap textBitmap = createBitmap(width, height);

    Canvas textCanvas = new Canvas(textBitmap);
    
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
        R.drawable.ic_title_silent_movie_background);
    Rect dest = new Rect(0, 0, textBitmap.getWidth(), textBitmap.getHeight());
    // A null source rect draws the whole drawable, stretched over the full bitmap regardless of
    // its own proportions.
    textCanvas.drawBitmap(bitmap, null, dest, null);
    
    paint.setColor(getColor(titleContext));
    
    float x = 0 ;
    // Moving up from the centered single-line baseline by half of the extra lines' height centers
    // the block, and each line then steps down one font size.
    float y = TextHelper.getTextY(0, height, TextHelper.VAlign.CENTER, paint) - (lines.length - 1) * 0.5f * desiredFontSize;
    for (String line : lines) {
      float lineX = TextHelper.getTextX(x, width, TextHelper.HAlign.CENTER, paint, line);
      textCanvas.drawText(line, lineX, y, paint);
      y += desiredFontSize;
    }
    
  return textBitmap;
  }


  @Override
  public void draw(Context context, Canvas canvas, TitleGeneratorContext titleContext) {
    float aspectRatio = 1.0f * canvas.getWidth() / canvas.getHeight();
    Bitmap textBitmap = renderTitleBitmap(context, titleContext, aspectRatio, canvas.getWidth());
    
    Matrix transformationMatrix = new Matrix();
    float scale = 1;
    transformationMatrix.postTranslate(-textBitmap.getWidth()/2, -textBitmap.getHeight()/2);
    // The bitmap is rendered at the canvas width, so this ratio is 1 and the bitmap is drawn
    // unscaled at the center, at half alpha.
    scale *= 1.0f * textBitmap.getWidth() / canvas.getWidth();
    transformationMatrix.postScale(scale, scale);
    transformationMatrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);

    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    paint.setAlpha(128);
    canvas.drawBitmap(textBitmap, transformationMatrix, paint);
  }


  @Override
  public void animate(Context context, GlAnimatedMovieScript animatedMovieScript, int startFrame, int lengthFrames, final TitleGeneratorContext titleContext) {
    
    final float aspectRatio = animatedMovieScript.getAspectRatio();
    BitmapProvider textBitmapProvider = new BitmapProvider() {
      private Bitmap textBitmap;

      @Override
      public Bitmap getBitmap() {
        return textBitmap;
      }

      @Override
      public String getKey() {
        return String.valueOf(hashCode());
      }

      @Override
      public boolean isLoaded() {
        return textBitmap != null;
      }

      @Override
      public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
        if (textBitmap == null) {
          try {
            // Renders at maxWidth with the movie's aspect ratio and caches the result. An
            // OutOfMemoryError records the reason and leaves null, so the next call tries again.
            textBitmap = renderTitleBitmap(context, titleContext, aspectRatio, maxWidth);
          } catch(OutOfMemoryError e) {
            setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
          }
        }

        return textBitmap;
      }

      @Override
      public float getAspectRatio(Context context) {
        return aspectRatio;
      }

      @Override
      public void release(Context context) {
        textBitmap = null;

      }
    };

    float scale = 1;

    // Example: lengthFrames 4000 gives a length of 2000 and textFadeFrames of 200, so alpha rises
    // from 0 to 1 by frame 200 after startFrame and is held at 1 until frame 1800.
    int length = Math.min(lengthFrames/2, 5000);
    int textFadeFrames = Math.min(500, (int) (0.1f * length));
    GlScriptObject textObject = animatedMovieScript.addBitmap(textBitmapProvider, startFrame, length);
    textObject.setScaleX(scale);
    textObject.setAlpha(0);
    textObject.addAlphaKeyframe(startFrame + textFadeFrames, 1);
    textObject.addAlphaKeyframe(startFrame + length - textFadeFrames, 1);
  }

  @Override
  public FontModifier getDefaultFontModifier() {
    // Default font choice is the regular weight of the catalog's serif font.
    return FontModifier.REGULAR;
  }
  @Override
  public String getDefaultFontName() {
    return FontCatalog.getInstance().getSerifFontName();
  }
}
