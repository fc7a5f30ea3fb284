/*
 * Draws a round play or share button from two bitmaps built whenever the size changes: a
 * half-transparent grey one and a pressed one in the accent color. Touch state picks which bitmap
 * is drawn. performClick fires only when a press is released inside the view. onMeasure makes the
 * view square so the bitmaps can be w by w.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.Colors;

public class GlMoviePlayerActionButtonView extends View {
    public enum  Type {
        PLAY,
        SHARE
    }

    private Bitmap normalBitmap;
    private Bitmap pressedBitmap;
    private boolean pressed = false;
    private Type type;

    public GlMoviePlayerActionButtonView(Context context, Type type) {
        super(context);
        this.type = type;
    }

    /**
     * Fills a circle with radius 0.44 of the bitmap width in the given color, then fills the icon
     * path in that color and again in translucent white. On a 100 px bitmap the circle is centred
     * at (50,50) with radius 44.
     */
    private void drawButton(Bitmap b, Path p, Paint paint, int color) {
        Canvas canvas = new Canvas(b);
        float roundRadius = 0.44f * b.getWidth();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(0.5f * b.getWidth(), 0.5f * b.getHeight(), roundRadius, paint);
        canvas.drawPath(p, paint);
        //draw the icon again in translucent white
        paint.setColor(0xc0ffffff);
        canvas.drawPath(p, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pressed) {
            canvas.drawBitmap(pressedBitmap, 0, 0, null);
        }
        else {
            canvas.drawBitmap(normalBitmap, 0, 0, null);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gets the height allowed by the parent. The second pass forces both width
        // and height to that value, which keeps the view square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = getMeasuredHeight();
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bitmaps are rebuilt only for a real, non-zero size change.
        if (w==0 || h==0 || (w==oldw && h==oldh)) {
            return;
        }
        // Both bitmaps are w by w and h is ignored, which relies on the square measurement.
        normalBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        pressedBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        int margin = (int)(0.33f*w);

        Path p = new Path();

        switch(type) {
            case PLAY:
                // The triangle is shifted right by 0.05w. For w=100, the margin is 33 and the
                // vertices are (38,33), (72,50) and (38,67).
                float overscroll= 0.05f * w;
                p.moveTo(margin + overscroll, margin);
                p.lineTo(w-margin+overscroll,w/2);
                p.lineTo(margin+overscroll, w-margin);
                p.close();
                break;

            case SHARE:
                // Three dots of radius 0.06w are joined by two thin bars 0.04w thick. WINDING fill
                // paints the overlapping subpaths as one shape. For w=100, the dots are at
                // (32,50), (62,35) and (62,65).
                p.setFillType(Path.FillType.WINDING);
                float radius = 0.06f *w;
                float leftX = 0.32f* w;
                float rightX = 0.62f* w;
                float topY = 0.35f* w;
                float bottomY = w - topY;
                float middleY = 0.5f *w;
                p.addCircle(leftX, middleY, radius, Path.Direction.CW);
                p.addCircle(rightX, topY, radius, Path.Direction.CW);
                p.addCircle(rightX, bottomY, radius, Path.Direction.CW);

                float lineHalfWidth = 0.02f *w;
                float topLineY= middleY - lineHalfWidth;
                float bottomLineY=middleY + lineHalfWidth;
                p.moveTo(leftX, topLineY);
                p.lineTo(rightX, topY - lineHalfWidth);
                p.lineTo(rightX, topY+ lineHalfWidth);
                p.lineTo(leftX, bottomLineY);
                p.close();

                // The second bar runs from the left dot to the bottom-right dot.
                p.moveTo(leftX, topLineY);
                p.lineTo(rightX, bottomY - lineHalfWidth);
                p.lineTo(rightX, bottomY + lineHalfWidth);
                p.lineTo(leftX, bottomLineY);
                p.close();

                break;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawButton(normalBitmap, p, paint, 0x80333333); //half transparent
        drawButton(pressedBitmap, p, paint, Colors.getAccentColor(getContext()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        if (action==MotionEvent.ACTION_DOWN) {
            pressed = true;
            invalidate();
        }
        else if (action==MotionEvent.ACTION_UP) {
            // A click needs a DOWN that was not cancelled, and the UP point, in view coordinates,
            // must lie within the view bounds.
            if (pressed) {
                pressed = false;
                invalidate();
                if (x>=0 && y>=0 && x<getWidth() && y<getHeight()) {
                    performClick();
                }
            }
        }
        else if (action==MotionEvent.ACTION_CANCEL) {
            pressed = false;
            invalidate();
        }
        // Returning true for every event keeps this view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }



}
