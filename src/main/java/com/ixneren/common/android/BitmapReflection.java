package com.ixneren.common.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Mirror image of a bitmap's lower part under it, fading out downwards.
 */
public class BitmapReflection {

  /**
   * Returns a new bitmap holding the source, then gap empty pixels, then reflectionHeight pixels of
   * the source's bottom flipped upside down and fading to transparent. The source is left as is.
   */
  public static Bitmap addReflection(Bitmap source, int reflectionHeight, int gap) {
    int width = source.getWidth();
    int height = source.getHeight();
    reflectionHeight = Math.min(reflectionHeight, height);
    Bitmap result = Bitmap.createBitmap(width, height + gap + reflectionHeight,
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    canvas.drawBitmap(source, 0, 0, null);
    if (reflectionHeight <= 0) {
      return result;
    }

    int reflectionTop = height + gap;
    Matrix flip = new Matrix();
    flip.preScale(1, -1);
    Bitmap reflection = Bitmap.createBitmap(source, 0, height - reflectionHeight, width,
        reflectionHeight, flip, false);
    canvas.drawBitmap(reflection, 0, reflectionTop, null);
    reflection.recycle();

    Paint fade = new Paint();
    fade.setShader(new LinearGradient(0, reflectionTop, 0, reflectionTop + reflectionHeight,
        0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
    fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    canvas.drawRect(0, reflectionTop, width, reflectionTop + reflectionHeight, fade);
    return result;
  }
}
