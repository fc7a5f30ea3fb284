/*
 * Base for every title style: a subclass draws a still preview onto a Canvas with draw, and builds
 * keyframed GL script objects with animate. Shared helpers turn the title's font and color choices
 * into a Paint, Typeface or TextSpec, and split the title into trimmed lines. Another helper
 * renders a list of script bitmap objects onto a canvas as they stand at their start frames. A
 * title color of 0 or a missing font name falls back to defaults.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.model.SlideTitle;

import java.util.List;

public abstract class TitleGenerator {
  private String name;
  private int drawableResId;

  /**
   * Scratch objects shared by all generators; each use saves the camera, reads its matrix and
   * restores it, so rotations don't pile up.
   */
  private static Camera camera = new Camera();
  private static Matrix matrix = new Matrix();

  public TitleGenerator(String name, int drawableResId) {
    this.name = name;
    this.drawableResId = drawableResId;
  }

  /**
   * Bitmap.createBitmap rejects a zero or negative size, so empty text still gets a 1x1 bitmap.
   */
  static Bitmap createBitmap(int width, int height) {
    int w = MathF.maxInt(width, 1);
    int h = MathF.maxInt(height, 1);

    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
  }

  private Paint buildPaint(Context context, SlideTitle slideTitle, float textSize,
      int defaultColor) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(resolveColor(slideTitle, defaultColor));
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(textSize);

    Typeface typeface = getTypeface(context, slideTitle);
    paint.setTypeface(typeface);

    return paint;
  }

  /**
   * Builds each object's transform around the bitmap centre, so scale and rotations pivot there,
   * then moves it to the object's scene position. Objects whose alpha at their start frame is 0 or
   * less are skipped.
   */
  static void drawBitmapObjects(Context context, Canvas canvas,
      List<GlScriptBitmapObject> bitmapObjects) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    float wF = w;
    float hF = h;
    float aspectRatio = wF / hF;

    Matrix lineMatrix = new Matrix();
    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

    for (GlScriptBitmapObject o : bitmapObjects) {

      float alpha = o.getAlpha(o.getStartFrame());
      if (alpha <= 0) {
        continue;
      }

      Bitmap b = o.getProvider().loadBitmap(context, w, h);
      lineMatrix.reset();
      lineMatrix.postTranslate(-b.getWidth() * 0.5f, -b.getHeight() * 0.5f);

      // A scene scale of 1 makes the bitmap span the full canvas width.
      float scale = o.getScaleX(o.getStartFrame()) * wF / b.getWidth();

      lineMatrix.postScale(scale, scale);
      lineMatrix.postRotate(o.getRotationZ(o.getStartFrame()));

      // X and Y tilts come from the Camera's 3D projection and are applied after the flat
      // rotation.
      float rotationX = o.getRotationX(o.getStartFrame());
      if (rotationX != 0f) {
        camera.save();
        camera.rotateX(rotationX);
        camera.getMatrix(matrix);
        camera.restore();
        lineMatrix.postConcat(matrix);
      }
      float rotationY = o.getRotationY(o.getStartFrame());
      if (rotationY != 0f) {
        camera.save();
        camera.rotateY(rotationY);
        camera.getMatrix(matrix);
        camera.restore();
        lineMatrix.postConcat(matrix);
      }

      Point2F p2 = o.getPosition(o.getStartFrame());

      // Scene x runs from -1 to 1 across the width, and y runs from 1/aspectRatio at the top to
      // -1/aspectRatio at the bottom; at 16:9, y = 0 maps to h / 2.
      float tx = Range2F.remap(-1, 1, p2.x, 0, wF);
      float ty = Range2F.remap(1 / aspectRatio, -1 / aspectRatio, p2.y, 0, hF);

      lineMatrix.postTranslate(tx, ty);

      // Script alpha is 0 to 1; Paint takes 0 to 255.
      p.setAlpha((int) (alpha * 255));
      canvas.drawBitmap(b, lineMatrix, p);

    }

  }

  /**
   * Scans the image from the left and from the right for columns that contain fully opaque pixels.
   *
   * @return the scan positions {@code [left, right]} where each scan stopped
   */
  static int[] findHorizontalBounds(Bitmap bitmap) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();

    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

    boolean hadData = false;

    // A column counts only if some pixel in it has alpha exactly 0xFF; partly transparent edge
    // pixels don't count.
    int firstDataX = 0;
    while (firstDataX < w && !hadData) {
      int index = firstDataX;
      for (int y = 0; y < h && !hadData; y++, index += w) {
        hadData |= (pixels[index] & 0xFF000000) == 0xFF000000;
      }
      firstDataX++;
    }

    int lastDataX = w - 1;
    hadData = false;
    // The right scan never passes the left result; a fully transparent bitmap of width w returns
    // [w, w - 1].
    while (lastDataX > firstDataX && !hadData) {
      int index = lastDataX;
      for (int y = 0; y < h && !hadData; y++, index += w) {
        hadData |= (pixels[index] & 0xFF000000) == 0xFF000000;
      }
      lastDataX--;
    }

    return new int[] { firstDataX, lastDataX };
  }

  /**
   * Each line is trimmed, so leading or trailing spaces don't shift its centring.
   */
  static String[] splitLines(SlideTitle slideTitle) {
    String[] lines = TextHelper.splitLines(slideTitle.getText());
    for (int i = 0; i < lines.length; i++) {
      lines[i] = lines[i].trim();
    }
    return lines;
  }

  Paint createPaint(Context context, TitleGeneratorContext generatorContext,
      float textSize) {
    return buildPaint(context, generatorContext.getTitle(), textSize,
        generatorContext.getDefaultColor());

  }

  /**
   * A title color of 0 counts as unset, so fully transparent black can't be chosen.
   */
  int resolveColor(SlideTitle title, int defaultColor) {
    return title.getColor() != 0 ? title.getColor() : defaultColor;
  }

  int getColor(TitleGeneratorContext generatorContext) {
    return resolveColor(generatorContext.getTitle(), generatorContext.getDefaultColor());
  }

  public abstract void draw(Context context, Canvas canvas,
      TitleGeneratorContext generatorContext);

  public abstract void animate(Context context, GlAnimatedMovieScript script,
      int startFrame, int duration, final TitleGeneratorContext generatorContext);

  public FontModifier getDefaultFontModifier() {
    return FontModifier.BOLD;
  }

  public String getDefaultFontName() {
    return FontCatalog.getInstance().getDefaultFontName();
  }

  int getDrawableResId() {
    return drawableResId;
  }

  public String getName() {
    return name;
  }

  /**
   * Without a title font, the generator's defaults apply, bold unless a subclass overrides
   * getDefaultFontModifier.
   */
  Typeface getTypeface(Context context, SlideTitle slideTitle) {
    String fontName = getDefaultFontName();
    FontModifier modifier = getDefaultFontModifier();
    if (slideTitle.getFontName() != null) {
      // if user chooses a font, then set modifier to regular, unless it's modified by user too.
      fontName = slideTitle.getFontName();
      modifier = FontModifier.REGULAR;
      if (slideTitle.getFontModifier() != null) {
        modifier = slideTitle.getFontModifier();
      }
    }

    Typeface typeface = FontCatalog.getInstance().getTypeface(fontName, modifier);
    return typeface;
  }

  /**
   * Makes the same choice as getTypeface, but writes it into a TextSpec instead of building a
   * Typeface.
   */
  void applyFont(TextSpec textSpec, SlideTitle title) {
    String fontName = getDefaultFontName();
    FontModifier modifier = getDefaultFontModifier();
    if (title.getFontName() != null) {
      // if user chooses a font, then set modifier to regular, unless it's modified by user too.
      fontName = title.getFontName();
      modifier = FontModifier.REGULAR;
      if (title.getFontModifier() != null) {
        modifier = title.getFontModifier();
      }
    }
    
    textSpec.setFontName(fontName);
    textSpec.setFontModifier(modifier);
  }

  /**
   * Base texture edge; SubTitleGenerator lays out its initial text at 90% of it.
   */
  int getTextureSize() {
    return 1024;
  }
}
