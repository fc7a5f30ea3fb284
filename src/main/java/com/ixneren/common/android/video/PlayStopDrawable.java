/*
 * Draws a filled play triangle or stop square centred in the bounds and animates between them.
 * setMode stamps a start time, and draw uses the elapsed time to morph and rotate the shape,
 * invalidating itself each frame until 220 ms pass. The icon size is set only by the setBounds
 * overrides, so bounds must be set before draw.
 */
package com.ixneren.common.android.video;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ixneren.common.math.Range2F;

/**
 * Drawable that draws play and stop icon (of the same size).
 */
public class PlayStopDrawable extends Drawable {
    /**
     * The {@link PlayStopDrawable} mode.
     */
    public enum Mode {
        /**
         * Play mode.
         */
        PLAY,
        /**
         * Stop mode.
         */
        STOP
    }

    private Mode mode = Mode.PLAY;
    private int color = Color.WHITE;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private float iconSize;
    private Matrix matrix = new Matrix();
    /**
     * Zero when no transition runs; otherwise the millisecond time at which the last mode change
     * began.
     */
    private long animationStart = 0;

    /**
     * Instantiates a {@link PlayStopDrawable}.
     */
    public PlayStopDrawable() {
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Gets the drawable mode.
     * @return The drawable's mode
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * Sets the drawable mode.
     * @param mode The new mode
     */
    public void setMode(Mode mode) {
        if (mode == this.mode) {
            return;
        }
        this.mode = mode;
        // A change during a running transition cancels it, so the new mode is drawn at rest
        // instead of starting a second animation.
        if (animationStart != 0) {
            animationStart = 0;
        } else {
            animationStart = System.currentTimeMillis();
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        if (width == 0 || height == 0) {
            return;
        }

        int duration = 220;

        float cx = bounds.centerX();
        float cy = bounds.centerY();

        // At rest STOP is a square with corners at cx±iconSize, cy±iconSize. PLAY pulls the left
        // edge in by 0.3 of iconSize and collapses the right edge to the point (cx+iconSize, cy),
        // forming a triangle.
        float yScale = iconSize;
        float xShrink = 0;
        if (mode == Mode.PLAY) {
            xShrink = 0.3f * iconSize;
            yScale = 0;
        } else {
            xShrink = 0;
        }

        path.reset();

        path.moveTo(cx - iconSize + xShrink, cy - iconSize);

        // t stays -1 when idle. It is only read below while a transition runs, and then 0 <= t <
        // duration.
        int t = -1;
        if (animationStart != 0) {
            t = (int) (System.currentTimeMillis() - animationStart);
            if (t >= duration) {
                animationStart = 0;
            } else {
                if (mode == Mode.PLAY) {
                    // Maps elapsed time onto the right edge's half height, shrinking it toward
                    // PLAY and growing it toward STOP. At t 110 it is about half of iconSize.
                    yScale = Range2F.remap(0, duration, t, iconSize, 0);
                } else {
                    yScale = Range2F.remap(0, duration, t, 0, iconSize);
                }
                invalidateSelf();
            }
        }

        path.lineTo(cx + iconSize, cy - yScale);
        if (yScale != 0) {
            path.lineTo(cx + iconSize, cy + yScale);
        }
        path.lineTo(cx - iconSize + xShrink, cy + iconSize);
        path.close();

        if (animationStart != 0) {
            float deg;

            if (mode == Mode.PLAY) {
                // Turns the shape about its centre during the change, PLAY from -90 to 0 degrees
                // and STOP from 0 to 90.
                deg = Range2F.remap(0, duration, t, -90, 0);
            } else {
                deg = Range2F.remap(0, duration, t, 0, 90);
            }

            matrix.reset();
            matrix.postRotate(deg, cx, cy);
            path.transform(matrix);

        }

        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Bounds of 100 by 60 give 0.36 * 60 = 21.6, so the icon spans 43.2 pixels of the shorter
        // side.
        iconSize = 0.36f * Math.min(right - left, bottom - top);
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        iconSize = 0.36f * Math.min(bounds.width(), bounds.height());
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
