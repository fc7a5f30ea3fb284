/*
 * Draws a white ring that grows from a small circle to one that clears the canvas corners,
 * advancing one step per tile. setup builds the stroke paint from the given size before drawTile
 * uses it, and release drops it again. An ease-out curve makes the ring expand fast at first and
 * then slow down.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;

/**
 * Creates a growing white-line circle
 *
 */
public class CircleOutOverlayCreator extends OverlayTileBitmapCreator {
    
    private Paint paint;
    /**
     * Shared by all instances; DecelerateInterpolator with its default factor maps t to 1-(1-t)^2,
     * so t 0.5 becomes 0.75.
     */
    private static Interpolator interpolator = new DecelerateInterpolator();

    @Override
    public void drawTile(Context context, Canvas canvas, int tileIndex,int totalTiles) {

            int w = canvas.getWidth();
            int h = canvas.getHeight();
            // On a 1280x720 canvas, r1 is 36 and r2 is half the diagonal (734.3) plus 2, giving
            // 736.3, so the last ring lies just outside the corners.
            float r1 = Math.min(w, h) * 0.05f;
            float r2 = (float) Math.sqrt(w * w + h * h) / 2;
            r2 += 2;

            // Tiles run from 0 to totalTiles-1, so at goes from 0 to 1; the division needs at
            // least two tiles.
            float at = (float) tileIndex / (float) (totalTiles - 1);
            at = interpolator.getInterpolation(at);
            float rc = Range2F.remap(0, 1.0f, at, r1, r2);
            canvas.drawCircle(w / 2, h / 2, rc, paint);

    }

    @Override
    public void setup(Context context, int totalTiles, int width, int height) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 1.5% of the shorter side, for example 10.8 at 720, held to a floor of
            // 1 via MathF.maxFloat.
            paint.setStrokeWidth(MathF.maxFloat(1,Math.min(width, height) * 0.015f));
    }

    @Override
    public void release() {
            paint = null;
    }


    public static final class Factory implements TileBitmapCreator.Factory {

            @Override
            public TileBitmapCreator create() {
                    return new CircleOutOverlayCreator();
            }

    }

    @Override
    public String getName() {
    	return "circleout";
    }    
    
}
