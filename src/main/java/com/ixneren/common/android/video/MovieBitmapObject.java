/*
 * Draws a provider's bitmap as a timed movie object on an Android Canvas through three hooks:
 * applyMatrix centres the bitmap on the origin, drawContent scales the matrix to the canvas width,
 * and onFrame draws with the given alpha and filtering. Each hook returns without drawing or
 * changing the matrix while the provider has no bitmap.
 */
package com.ixneren.common.android.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class MovieBitmapObject extends MovieObject {
    //provider specification
    private BitmapProvider provider;
    /**
     * Shared by every instance, so onFrame sets alpha and filtering before each draw rather than
     * relying on earlier values.
     */
    private static Paint paint=new Paint();


    protected MovieBitmapObject(BitmapProvider provider, int startTime, int endTime) {
        super(startTime, endTime);
        this.provider = provider;
    }

    public static MovieBitmapObject create(BitmapProvider provider, int startTime, int duration) {
        return new MovieBitmapObject(provider, startTime, startTime + duration);
    }

    @Override
    protected void applyMatrix(Matrix m) {
        final Bitmap bmp = provider.getBitmap();
        if (bmp == null) {
            return;
        }

        m.postTranslate(-bmp.getWidth() * 0.5f, -bmp.getHeight() * 0.5f);
    }

    @Override
    protected void drawContent(Canvas canvas, Matrix m) {
        final Bitmap bmp = provider.getBitmap();
        if (bmp == null) {
            return;
        }

        // Fits the bitmap's width to the canvas: a 540-pixel-wide bitmap on a 1080-pixel canvas is
        // scaled by 2 in both directions.
        float initialScale = canvas.getWidth() / (float)bmp.getWidth();

        m.postScale(initialScale, initialScale);

    }

    @Override
    protected void onFrame(Canvas canvas, float timeFraction, Matrix m, float alpha, boolean highQuality) {
        if (provider == null) {
            return;
        }
        final Bitmap bmp = provider.getBitmap();
        if (bmp == null) {
            return;
        }

        // Maps alpha from 0..1 to 0..255, truncating: 0.5 gives 127.
        paint.setAlpha((int) (255 * alpha));
        paint.setFilterBitmap(highQuality);

        canvas.drawBitmap(bmp, m, paint);

    }

    public BitmapProvider getProvider() {
        return provider;
    }
}
