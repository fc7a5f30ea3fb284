/*
 * Renders a title as centered text whose pixels scatter into particles. fitTextConfig sizes the
 * font and the bitmap for a target width and aspect ratio, renderTextBitmap draws the lines into
 * that bitmap, and computeTextScale gives the fraction of the frame width the text takes; draw,
 * the tile creator and animate run these three in that order. draw paints a static preview with
 * random dots. animate schedules a tiled particle sequence followed by a text bitmap that fades in
 * over its end. ParticleOverlayTileCreator needs setup before drawTile, since setup builds the
 * strip every tile is cut from.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptAnimatedBitmapObject;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.tiles.OverlayTileBitmapCreator;
import com.ixneren.common.android.video.tiles.TileBitmapUtil;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.model.SlideTitle;

import java.util.Random;

class ScatterTitleGenerator extends TitleGenerator {

  public ScatterTitleGenerator(int titleIconResourceId) {
    super("scatter", titleIconResourceId);
  }

  /**
   * Font size and pixel size of the text bitmap, filled by fitTextConfig and read by
   * renderTextBitmap and computeTextScale.
   */
  private static class TextConfig {
    private float fontSize;
    private int width;
    private int height;
  }

  private TextConfig fitTextConfig(Context context, TitleGeneratorContext titleContext, float aspectRatio, int width) {
    SlideTitle title = titleContext.getTitle();
    String[] lines = splitLines(title);

    Paint paint = createPaint(context, titleContext, 30f);

    float maxLineWidth = 0;
    for (String line : lines) {
      maxLineWidth = Math.max(maxLineWidth, TextHelper.measureTextWidth(line, paint));
    }
    float textHeight = 30f * lines.length;
    float maxTextWidth = width * 0.9f;
    float maxTextHeight = maxTextWidth / aspectRatio;

    float desiredFontSize = Math.min(maxTextWidth / maxLineWidth, maxTextHeight / textHeight);

    TextConfig ret = new TextConfig();
    ret.fontSize = desiredFontSize * 30f;
    ret.width = (int) (maxLineWidth * desiredFontSize * 1.08f);
    ret.height = (int) (textHeight * desiredFontSize * 1.05f);

    return ret;
  }
  
  // Fraction of the video width the text takes, reduced when the text would be too tall for the video.
  private static float computeTextScale(float aspectRatio, TextConfig textConfig) {
    float scale = aspectRatio >= 1 ? 0.8f : 0.9f;

    // scaledTextHeight and maxTextHeight are both in units of the video width, so 80% of the video
    // height is 0.8 / aspectRatio widths. Example: aspectRatio 1.78 and a 972 x 94 bitmap give 0.8
    // * 94 / 972 ≈ 0.077 against a limit of about 0.45, so 0.8 is kept; a taller bitmap would
    // shrink scale by the ratio of the two.
    float scaledTextHeight = scale / textConfig.width * textConfig.height;
    float maxTextHeight = 1.0f / aspectRatio * 0.8f;

    if (maxTextHeight < scaledTextHeight) {
      scale *= maxTextHeight / scaledTextHeight;
    }
    
    return scale;
  }

  private Bitmap renderTextBitmap(Context context, TitleGeneratorContext titleContext, TextConfig textConfig) {
    Paint paint = createPaint(context, titleContext, textConfig.fontSize);


    SlideTitle title = titleContext.getTitle();
    String[] lines = splitLines(title);
    float maxLineWidth = 0;
    for (String line : lines) {
      maxLineWidth = Math.max(maxLineWidth, TextHelper.measureTextWidth(line, paint));
    }

    Bitmap textBitmap = createBitmap(textConfig.width, textConfig.height);

    Canvas textCanvas = new Canvas(textBitmap);
    float x = 0 ;
    // Starting at the baseline that centers one line and moving up by half the height of the extra
    // lines centers the whole block, and each later line steps down one font size. Example: three
    // lines at size 90 start 90 above the single-line baseline.
    float y = TextHelper.getTextY(0, textConfig.height, TextHelper.VAlign.CENTER, paint) - (lines.length - 1) * 0.5f * textConfig.fontSize;
    for (String line : lines) {
      float lineX = TextHelper.getTextX(x, textConfig.width, TextHelper.HAlign.CENTER, paint, line);
      textCanvas.drawText(line, lineX, y, paint);
      y += textConfig.fontSize;
    }
    return textBitmap;
  }

  @Override
  public void draw(Context context, Canvas canvas, TitleGeneratorContext titleContext) {
    float aspectRatio = 1.0f * canvas.getWidth() / canvas.getHeight();
    TextConfig textConfig = fitTextConfig(context, titleContext, aspectRatio, canvas.getWidth());
    Bitmap textBitmap = renderTextBitmap(context, titleContext, textConfig);
    float scale= computeTextScale(aspectRatio, textConfig);

    // The bitmap's center is moved to the origin, scaled so its width becomes scale times the
    // canvas width, then moved to the canvas center; scaling must come between the two
    // translations because it acts about the origin.
    Matrix transformationMatrix = new Matrix();
    transformationMatrix.postTranslate(-textBitmap.getWidth()/2, -textBitmap.getHeight()/2);
    scale *= 1.0f * canvas.getWidth() / textBitmap.getWidth();
    transformationMatrix.postScale(scale, scale);
    transformationMatrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    canvas.drawBitmap(textBitmap, transformationMatrix, paint);

    // 100 dots with a radius of 1% of the shorter side are spread uniformly over the middle half
    // of the canvas in each direction, drawn from titleContext's Random.
    int left = (int) (0.25f*canvas.getWidth());
    int right = (int) (0.75f*canvas.getWidth());
    int top = (int) (0.25f*canvas.getHeight());
    int bottom = (int) (0.75f * canvas.getHeight());
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float radius = 0.01f * Math.min(canvas.getWidth(), canvas.getHeight());
    paint.setColor(getColor(titleContext));
    Random r = titleContext.getRandom();
    for (int i = 0; i < 100; i++) {
      canvas.drawCircle(
          (int)Range2F.remap(0, 1, r.nextFloat(), left, right),
          (int)Range2F.remap(0, 1, r.nextFloat(), top, bottom),
      radius, paint);
    }
  }

  /**
   * Builds one wide strip that holds every particle frame side by side; each tile is a window onto
   * it.
   */
  private class ParticleOverlayTileCreator extends OverlayTileBitmapCreator {

    private TitleGeneratorContext titleContext;
    private Bitmap particleBitmap;
    private int tileWidth;
    private Random random;

    ParticleOverlayTileCreator(TitleGeneratorContext titleContext) {
      this.titleContext = titleContext;
    }

    @Override
    public void drawTile(Context context, Canvas tileCanvas, int index, int requestId) {
      // Shifting left by index tile widths shows the slice at index * tileWidth. Frame i sits at x
      // = (39 - i) * width, so with 40 tiles, tile k shows frame 39 - k: tile 0 is the most
      // scattered frame and tile 39 is the intact text.
      tileCanvas.drawBitmap(particleBitmap, -index*tileWidth, 0, null);
    }

    @Override
    public void setup(Context context, int tilesCount, int width, int height) {
      tileWidth = width;

      float aspectRatio = 1.0f * width / height;
      TextConfig textConfig = fitTextConfig(context, titleContext, aspectRatio, tileWidth);
      Bitmap textBitmap = renderTextBitmap(context, titleContext, textConfig);

      Bitmap initialFrameBitmap = createBitmap(width, height);
      Matrix matrix = new Matrix();
      Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      // Same sizing as draw: the text is centered in a frame-sized bitmap and scaled to
      // computeTextScale of the frame width, giving the starting frame for the scatter.
      matrix.postTranslate(-textBitmap.getWidth()*0.5f, -textBitmap.getHeight()*0.5f);
      float textScale = computeTextScale(aspectRatio, textConfig);
      float scale = textScale / textBitmap.getWidth() * width;
      matrix.postScale(scale, scale);
      matrix.postTranslate(0.5f*width, 0.5f*height);

      Canvas canvas = new Canvas(initialFrameBitmap);
      canvas.drawBitmap(textBitmap, matrix,paint);

      int pixelCount = width*height;
      int[] pixels = new int[pixelCount];
      initialFrameBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

      Bitmap currentFrameBitmap = createBitmap(width, height);
      int[] emptyPixels = new int[pixelCount];

      // Unseeded, so the scatter pattern differs on each setup, unlike draw, which uses
      // titleContext's Random.
      random = new Random();

      particleBitmap = createBitmap(width*40, height);

      canvas = new Canvas(particleBitmap);

      int[] newPixels = new int[pixelCount];

      // Each tile moves the text pixels further apart, tiles are laid out from right to left.
      for (int i = 0; i < tilesCount; i++) {
        // emptyPixels is never written, so this clears the new frame to empty before any pixel
        // is placed.
        System.arraycopy(emptyPixels, 0, newPixels, 0, pixelCount);
        int dx = 0;
        int dy = 0;
        int k = 0;
        for (int y = 0; y < height; y++) {

          for (int x = 0; x < width; x++) {
            int pixel = pixels[k];
            // On the first frame, partly transparent pixels become fully transparent (alpha below
            // 100) or fully opaque, so only solid pixels move. Because pixels is overwritten with
            // each new frame, the threshold carries into every later frame.
            if (i == 0 && pixel != 0) {
              int alpha = Color.alpha(pixel);
              if (alpha < 100) {
                pixel = 0;
              } else {
                pixel = pixel | 0xff000000;
              }
            } 

            if (pixel != 0) {

              if (i > 0) {
                // The move radius grows linearly with the frame index, from about 0.69 pixels at
                // frame 1 to about 3.9 at frame 39. Each frame starts from the previous one, so
                // displacements add up like a random walk. On frame 0, dx and dy stay 0 and the
                // thresholded text is copied unchanged.
                float scatter = Range2F.remap(0, 40, i, 0.6f, 4f);
                dx = MathF.roundHalfAway(Range2F.remap(0, 1, random.nextFloat(), -scatter, scatter));
                dy = MathF.roundHalfAway(Range2F.remap(0, 1, random.nextFloat(), -scatter, scatter));
              }
              // Clamping holds pixels at the border instead of dropping them off the frame.
              int newX = Range2F.clampInt(x+dx, 0, width - 1);
              int newY = Range2F.clampInt(y+dy, 0, height - 1);


              if (newX == x && newY == y) {
                newPixels[k] = pixel;
              } else {
                int newK = newY*width+newX;
                // A pixel moves only into an empty slot. Otherwise it stays at k and replaces any
                // pixel that moved there earlier in this pass, so opaque pixels can merge and
                // their count may drop.
                if (newPixels[newK] == 0) {
                  newPixels[newK] = pixel;
                } else {
                  newPixels[k] = pixel;
                }
              }
            }

            k++;
          }
        }
        // The finished frame becomes the source for the next frame and is also drawn into its slot
        // of the strip.
        System.arraycopy(newPixels, 0, pixels, 0, pixelCount);
        currentFrameBitmap.setPixels(newPixels, 0, width, 0, 0, width, height);
        canvas.drawBitmap(currentFrameBitmap, particleBitmap.getWidth()-((i+1)*width), 0, null);
      }
    }

    @Override
    public void release() {
      particleBitmap = null;
    }
  }

  @Override
  public void animate(Context context, GlAnimatedMovieScript animatedMovieScript, int startFrame, int lengthFrames, final TitleGeneratorContext titleContext) {


    final float aspectRatio = animatedMovieScript.getAspectRatio();
    // This config only supplies the provider's aspect ratio and the scale; the bitmap itself is
    // sized in loadBitmap. Since fitTextConfig's output is proportional to width, both give the
    // same ratio.
    final TextConfig textConfig = fitTextConfig(context, titleContext, aspectRatio, (int) (getTextureSize() * 0.8f));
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
          TextConfig textConfig = fitTextConfig(context, titleContext, aspectRatio, (int) (maxWidth*0.8f));
          try {
            textBitmap = renderTextBitmap(context, titleContext, textConfig);
          } catch(OutOfMemoryError e) {
            setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
          }
        }

        return textBitmap;
      }

      @Override
      public float getAspectRatio(Context context) {
        return (float) textConfig.width / textConfig.height;
      }

      @Override
      public void release(Context context) {
        textBitmap = null;

      }
    };

    float scale = computeTextScale(aspectRatio, textConfig);

    // Example: lengthFrames 4000 gives 3000 particle frames and a 250-frame fade. The text starts
    // at startFrame + 2750 and lasts 1250 frames, overlapping the last 250 particle frames.
    int particlesLengthFrames = (int) MathF.minFloat(0.75f*lengthFrames, 3000);
    int textFadeFrames = (int) MathF.minFloat(0.1f*lengthFrames, 250);
    int textStartFrame = startFrame + particlesLengthFrames - textFadeFrames;
    // The text runs from textStartFrame to the end of the title, since its length adds back the
    // overlap. It starts at alpha 0 and reaches 1 after textFadeFrames.
    GlScriptBitmapObject textObject = animatedMovieScript.addBitmap(textBitmapProvider, textStartFrame, lengthFrames-particlesLengthFrames+textFadeFrames);
    textObject.setScaleX(scale);
    textObject.setAlphaRange(0, 1);
    textObject.markPrepared();

    textObject.addAlphaKeyframe(textStartFrame+textFadeFrames, 1);


    GlScriptAnimatedBitmapObject particlesObject = animatedMovieScript.addTilesBitmap(TileBitmapUtil.createTilesProvider(40, new ParticleOverlayTileCreator(titleContext), 800, 800, aspectRatio), startFrame, particlesLengthFrames);
    // A short flicker over the first tiles, then the full scatter, then holding the last tile.
    int[] sequence = new int[58];
    int ii = 0;
    for (int k = 0; k < 3; k++) {
      sequence[ii++] = 0;
      sequence[ii++] = 1;
      sequence[ii++] = 2;
      sequence[ii++] = 1;
    }
    for (int k = 0; k < 40; k++) {
      sequence[ii++] = k;
    }
    for (int k = 0; k < 6; k++) {
      sequence[ii++] = 39;
    }

    particlesObject.setRandomAccess(sequence, particlesLengthFrames);

    particlesObject.markPrepared();
    particlesObject.setScaleX(1);
    particlesObject.setAlphaRange(1, 0);

    // Alpha is pinned at 1 at textStartFrame, where the text starts to fade in. Combined with the
    // 1-to-0 range above, the particles stay opaque until then and fade during the overlap.
    particlesObject.addAlphaKeyframe(textStartFrame, 1);
  }
}
