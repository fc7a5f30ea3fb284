/*
 * Renders a title bent by a fixed concentric ripple. draw warps the text through a precomputed 16
 * by 16 mesh with Canvas.drawBitmapMesh and centers the result. animate hands the text to the
 * movie script with its RIPPLE effect and a fade-in. Both size the text by min(0.9, 0.9 × text
 * aspect ÷ frame aspect).
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.ixneren.common.android.textrendering.TextBitmapRenderer;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.TextBitmapProvider;

class RippleTitleGenerator extends TitleGenerator {

  /**
   * Built once and shared. draw scales a copy on each call, so the table itself is not changed.
   */
  private static final float[] rippleMap = createRippleMap();

  private static float[] createRippleMap() {
    // Row-major (x, y) pairs, 16 × 16 × 2 = 512 floats, which is the (15 + 1) × (15 + 1) × 2 that
    // a 15 by 15 mesh needs.
    float[] rippleMap = new float[16 * 16 * 2];

    for (int xi = 0; xi < 16; xi++) {
      for (int yi = 0; yi < 16; yi++) {
        float xf = xi - 7.5f;
        float yf = yi - 7.5f;
        float distance = (float) Math.sqrt(xf * xf + yf * yf);
        // Points move in or out by up to 3% by a cosine of their distance from the center. The
        // grid is shrunk to 90%, so even a 1.03 factor stays inside 0..1. At corner (0, 0) the
        // distance is about 10.61 and the cosine about −0.80, giving a scale near 0.976 and x ≈
        // 0.061.
        float distanceScale = (float) Math.cos(distance / 7.5f * 16.0f) * 0.03f + 1.0f;
        float x = ((xi / 15.0f) - .5f) * distanceScale * .9f + .5f;
        float y = ((yi / 15.0f) - .5f) * distanceScale * .9f + .5f;

        rippleMap[(yi * 2 * 16) + (xi * 2)] = x;
        rippleMap[(yi * 2 * 16) + (xi * 2) + 1] = y;
      }
    }
    return rippleMap;
  }

  public RippleTitleGenerator(int nameResId) {
    super("ripple", nameResId);
  }

  /**
   * Even slots are x and scale by width; odd slots are y and scale by height.
   */
  private static float[] scaleMeshCoordinates(float[] meshCoordinates, int width, int height) {
    float[] scaledCoordinates = new float[meshCoordinates.length];
    for (int i = 0; i < meshCoordinates.length; i++) {
      if (i % 2 == 0) {
        scaledCoordinates[i] = meshCoordinates[i] * width;
      } else {
        scaledCoordinates[i] = meshCoordinates[i] * height;
      }
    }
    return scaledCoordinates;
  }

  @Override
  public void draw(
      Context applicationContext, Canvas canvas, TitleGeneratorContext titleGeneratorContext) {
    String titleText = titleGeneratorContext.getTitle().getText();
    TextSpec textSpec = new TextSpec();
    textSpec.setTextColor(getColor(titleGeneratorContext));
    textSpec.setTextAlign(1);
    applyFont(textSpec, titleGeneratorContext.getTitle());

    textSpec.setText(titleText);
    TextBitmapRenderer textBitmapRenderer = new TextBitmapRenderer(textSpec);
    TextBitmapProvider provider = new TextBitmapProvider(textBitmapRenderer);
    Bitmap textBitmap = provider.loadBitmap(applicationContext, canvas.getWidth(), canvas.getWidth());

    Bitmap rippledBitmap = Bitmap
        .createBitmap(textBitmap.getWidth(), textBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas rippledCanvas = new Canvas(rippledBitmap);
    rippledCanvas.drawBitmapMesh(textBitmap, 15, 15,
        scaleMeshCoordinates(rippleMap, textBitmap.getWidth(), textBitmap.getHeight()),
        0,
        null,
        0,
        null);

    // Example: a 1000 by 250 bitmap (aspect 4) on a 1600 by 900 canvas gives 4 × 0.9 ÷ 1.78 ≈
    // 2.03, capped to 0.9.
    float scale =
        (float) rippledCanvas.getWidth() / rippledCanvas.getHeight() * 0.9f
            / ((float) canvas.getWidth() / canvas.getHeight());
    scale = Math.min(0.9f, scale);

    Matrix translateMatrix = new Matrix();
    translateMatrix.postTranslate(-rippledBitmap.getWidth() / 2, -rippledBitmap.getHeight() / 2);
    translateMatrix.postScale(scale, scale);
    translateMatrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);
    canvas.drawBitmap(rippledBitmap, translateMatrix, null);
  }

  @Override
  public void animate(Context applicationContext, GlAnimatedMovieScript movieScript, int startFrame,
      int duration,
      TitleGeneratorContext titleGeneratorContext) {
    float aspectRatio = movieScript.getAspectRatio();

    String text = titleGeneratorContext.getTitle().getText();
    TextSpec textSpec = new TextSpec();
    textSpec.setTextColor(getColor(titleGeneratorContext));
    textSpec.setTextAlign(1);
    applyFont(textSpec, titleGeneratorContext.getTitle());
    textSpec.setText(text);
    TextBitmapRenderer textBitmapRenderer = new TextBitmapRenderer(textSpec);
    TextBitmapProvider provider = new TextBitmapProvider(textBitmapRenderer);

    // Duration 3000 gives 600.
    int fadeTime = Math.min(1000, duration / 5);
    GlScriptBitmapObject mainObject = movieScript.addBitmap(provider,
        startFrame, duration);

    mainObject.addEffect(GlScriptObject.Effect.RIPPLE, startFrame, startFrame + duration);
    mainObject.setStrengthRange(1.0f, .6f);

    mainObject.setScaleX(Math.min(.9f, .9f * mainObject.getAspectRatio(applicationContext) / aspectRatio));
    mainObject.setAlpha(0.0f);
    mainObject.addAlphaKeyframe(startFrame + fadeTime, 1.0f);
    mainObject.addAlphaKeyframe(startFrame + duration - fadeTime, 1.0f);
  }
}
