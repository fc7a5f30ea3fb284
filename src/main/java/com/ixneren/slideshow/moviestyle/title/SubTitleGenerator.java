/*
 * Renders a title as a centred stack of lines near the bottom of the frame, either straight onto a
 * canvas or as an animated bitmap shown for the whole duration. computeTextConfig picks a font
 * size and bitmap size that fit the text, and renderText draws the lines into a bitmap of that
 * size. draw and animate differ only in how they place that bitmap. In the animated path one
 * lazily rendering provider feeds two script objects.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;

class SubTitleGenerator extends TitleGenerator {
  /**
   * Maps every pixel to black while keeping 80% of its alpha, giving a translucent dark copy of
   * the text.
   */
  private static final ColorMatrix alphaMatrix = new ColorMatrix(new float[] {
    0f, 0f, 0f , 0f, 0f,
    0f, 0f, 0f , 0f, 0f,
    0f, 0f, 0f , 0f, 0f,
    0f, 0f, 0f , 0.8f, 0f, 
  });;
  
  /**
   * Font size and bitmap size chosen by computeTextConfig.
   */
  static class TextConfig {
    private int width;
    private int height;
    private float textSize;
  }

  public SubTitleGenerator(int drawableId) {
    super("subtitle", drawableId);
  }
  
  /**
   * Starts at 7% of the larger side and only shrinks, so the widest line fits 96% of the width and
   * the stack fits 70% of the height. E.g. width 900 at aspect 1.5 gives height 600 and size 63;
   * if two lines have a widest line of 1000, that exceeds 864, so ratio is 0.864, size is about
   * 54.4 and bitmap height is (int) 108.86 = 108.
   */
  private TextConfig computeTextConfig(Context context, TitleGeneratorContext generatorContext, float aspectRatio, int maxTotalWidth) {
    String[] lines = splitLines(generatorContext.getTitle());

    // start with large font
    int width = maxTotalWidth;
    int height = (int)(width / aspectRatio);
    float textSize = Math.max(width, height) * 0.07f;
    
    Paint paint = createPaint(context, generatorContext, textSize);

    float maxWidth = 0;
    for (String line : lines) {
      maxWidth = Math.max(maxWidth, TextHelper.measureTextWidth(line, paint));
    }
    
    float totalHeight = textSize * lines.length;
    
    float pad = 0.96f;
    float boundWidth = (float) width * pad;
    float boundHeight = (float) height * 0.7f;

    float ratio = 1f;
    if (maxWidth > boundWidth) {
      ratio = boundWidth / maxWidth;
    }

    if (totalHeight > boundHeight) {
      ratio = Math.min(ratio, boundHeight / totalHeight);
    }
    
    TextConfig tc = new TextConfig();
    tc.textSize = textSize * ratio;
    // The width stays the full given width; only the height follows the scaled text.
    tc.width = maxTotalWidth;
    tc.height = (int)(ratio * totalHeight);
    return tc;
  }
  
  private Bitmap renderText(Context context, TitleGeneratorContext generatorContext, TextConfig textConfig) {
    Paint paint = createPaint(context, generatorContext, textConfig.textSize);
    
    String[] lines = splitLines(generatorContext.getTitle());
    float maxWidth = 0;
    for (String line : lines) {
      maxWidth = Math.max(maxWidth, TextHelper.measureTextWidth(line, paint));
    }
    
    Bitmap res = createBitmap(textConfig.width, textConfig.height);
    Canvas canvas = new Canvas(res);
    
    // The first baseline is centred, then moved up by half the extra lines so the whole stack is
    // centred; each following line steps down by textSize.
    float y = TextHelper.getTextY(0f, textConfig.height, TextHelper.VAlign.CENTER, paint);
    y -= 0.5f * ((lines.length - 1) * textConfig.textSize);
    
    for (String line : lines) {
      float x = TextHelper.getTextX(0f, textConfig.width, TextHelper.HAlign.CENTER, paint, line);
      
      canvas.drawText(line, x, y, paint);
      y += textConfig.textSize;
   }
    
    return res;    
  }
  
  @Override
  public void draw(Context context, Canvas canvas,
      TitleGeneratorContext generatorContext) {

    TextConfig textConfig = computeTextConfig(context, generatorContext, (float)canvas.getWidth() / (float)canvas.getHeight(), canvas.getWidth());
    Bitmap bitmap = renderText(context, generatorContext, textConfig);
    
    Matrix drawMatrix = new Matrix();
    // Centring the bitmap on the origin keeps it centred through the scale.
    drawMatrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
    // The bitmap was sized to the canvas width, so this is 0.9 and the text spans 90% of the
    // width.
    float scaleX = (float) bitmap.getWidth() * 0.9f / (float)canvas.getWidth();
    drawMatrix.postScale(scaleX, scaleX);    
    float scaledY = bitmap.getHeight() * scaleX;
    // Places the centre so the scaled bitmap's bottom sits 5% of the canvas height above the
    // bottom edge.
    float bottomY = canvas.getHeight() - scaledY / 2f - canvas.getHeight() * 0.05f;   
    drawMatrix.postTranslate(canvas.getWidth() / 2, bottomY);
    canvas.drawBitmap(bitmap, drawMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));

  }

  @Override
  public void animate(final Context context, GlAnimatedMovieScript script,
      int startFrame, int duration, final TitleGeneratorContext generatorContext) {
    final float aspectRatio = script.getAspectRatio();
    
    // Laid out at 90% of the 1024 texture; it gives the aspect ratio reported to the script and
    // used for placement, while the real bitmap is rendered at load time.
    final TextConfig initialTextConfig = computeTextConfig(context, generatorContext, aspectRatio, (int) (getTextureSize() * 0.9f));
    
    BitmapProvider provider = new BitmapProvider() {
      private Bitmap bitmap;      

      @Override
      public Bitmap getBitmap() {
        return bitmap;
      }

      @Override
      public String getKey() {
        // The key is based on identity, so each provider counts as a separate bitmap.
        return String.valueOf(this.hashCode());
      }

      @Override
      public boolean isLoaded() {
        return bitmap != null;
      }

      @Override
      public Bitmap loadBitmap(Context context, int maxW, int maxH) {
        // Renders once and caches the result; after release the next call renders again. On
        // OutOfMemoryError the failure reason is recorded and null is returned.
        if (bitmap == null) {
          TextConfig textConfig = computeTextConfig(context, generatorContext, aspectRatio, (int) ((float) maxW * 0.9f));

          try {
            bitmap = renderText(context, generatorContext, textConfig);
          } catch (OutOfMemoryError e) {
            setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
          }
        }
        return bitmap;
      }

      @Override
      public float getAspectRatio(Context context) {
        // Reports the initial config's ratio even when the bitmap is rendered at another size.
        return (float)initialTextConfig.width / (float)initialTextConfig.height;
      }

      @Override
      public void release(Context context) {
        bitmap = null;       
      }
    };

    float boxScaleX = 0.9f;
    float bottomMargin = 0.1f;

    float bitmapAR = (float)initialTextConfig.width / (float)initialTextConfig.height;

    float scaleY = GlAnimatedMovieScriptUtil.computeScaleFactor(boxScaleX, 1f, bitmapAR, aspectRatio);
    float bottomY = scaleY + bottomMargin / aspectRatio;

    // Both objects share one provider; this one uses the alpha matrix and sits 0.008 lower in y,
    // so a dark copy shows below the text.
    GlScriptObject o = script.addBitmap(provider, startFrame, duration);
    o.setScaleX(boxScaleX);
    o.setPosition(0, bottomY - 2 * 0.004f);
    o.setColorMatrix(alphaMatrix);
    
    o = script.addBitmap(provider, startFrame, duration);
    o.setScaleX(boxScaleX);
    o.setPosition(0, bottomY);
  }


}
