/*
 * Animates a one-time shine across an ImageView. After glowDelayMillis of normal drawing, each
 * frame draws the image into an offscreen bitmap, brightens a diagonal band placed by elapsed
 * time, and draws that bitmap instead. Once delay plus duration has passed, it draws normally and
 * stops requesting frames. onSizeChanged allocates the bitmap and restarts the timer.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixneren.common.math.Range2F;

public class GlowingImageView extends ImageView {
    private Bitmap glowBitmap;
    private Canvas glowCanvas;
    private int glowRadius;
    private int glowDelayMillis = 500;
    private int glowDurationMillis = 600;
    private long startTime;

    public GlowingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * For row i the band is centred at x = height - i + y and is 2 * glowRadius pixels wide. Zero
     * pixels are skipped; every other pixel gains 50 per colour channel and 40 alpha, capped at
     * 255, so alpha 230 becomes 255.
     */
    private void applyGlow(int y) {
        for (int i = 0; i < glowBitmap.getHeight(); i++) {
            int diagonal = glowBitmap.getHeight() - i + y;

            for (int x = diagonal - glowRadius; x < diagonal + glowRadius; x++) {
                if (x < 0 || x >= glowBitmap.getWidth()) {
                    continue;
                }

                int pixel = glowBitmap.getPixel(x, i);
                if (pixel != 0) {
                    int red = Color.red(pixel);
                    int green = Color.green(pixel);
                    int blue = Color.blue(pixel);
                    int alpha = Color.alpha(pixel);

                    red = Math.min(255, red + 50);
                    green = Math.min(255, green + 50);
                    blue = Math.min(255, blue + 50);

                    alpha = Math.min(255, alpha + 40);

                    pixel = Color.argb(alpha, red, green, blue);
                    glowBitmap.setPixel(x, i, pixel);
                }
            }
        }


    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        if (startTime == 0) {
            startTime = currentTime;
        }

        long dt = currentTime - startTime;
        if (dt > glowDelayMillis + glowDurationMillis) {
            super.onDraw(canvas);
            return ;
        }


        if (dt < glowDelayMillis) {
            super.onDraw(canvas);
        } else {
            // Erasing every frame makes the brightening start from the plain image each time
            // instead of accumulating.
            glowBitmap.eraseColor(0);
            super.onDraw(glowCanvas);
            int diagonalStart = -getHeight();
            int diagonalEnd = getWidth();
            // y runs from -height, where the band touches only the top-left corner, toward width,
            // moving the band down to the bottom-right.
            int y = (int) (Range2F.remap(0, glowDurationMillis, dt - glowDelayMillis, diagonalStart, diagonalEnd) + 0.5f);
            applyGlow(y);
            canvas.drawBitmap(glowBitmap, 0, 0, null);
        }

        // Keeps requesting frames until the early return above ends the animation.
        invalidate();

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) {
            return;
        }

        startTime = 0;
        glowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        glowCanvas = new Canvas(glowBitmap);
        glowRadius = (int) (UnitsHelper.dpToPx(getContext(), 5) + 0.5f);

    }
}
