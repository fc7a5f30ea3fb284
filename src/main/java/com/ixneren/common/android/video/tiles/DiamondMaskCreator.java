/*
 * Draws a grid of crossing diagonal lines whose stroke width changes per tile to build the mask.
 * In growing mode, red lines on an empty tile thicken until they cover it. Otherwise the tile is
 * filled red and lines in CLEAR mode cut transparent gaps that narrow as the tiles advance. setup
 * only sets the stroke style; drawTile sets color and transfer mode each time.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.List;

/**
 * Tile bitmap creator that creates a grid of "x" shapes.
 * Probably better called XTileBitmapCreator but it looks like diamonds.
 *
 */
public class DiamondMaskCreator extends MaskTileBitmapCreator {

    public static final class Factory implements TileBitmapCreator.Factory {

        private boolean growing;

        public Factory(boolean growing) {
            this.growing = growing;
        }

        @Override
        public TileBitmapCreator create() {
            return new DiamondMaskCreator(growing);
        }

    }
    
    
    private Paint paint;

    private int divisions;

    boolean growing;

    private float slope;

    /**
     * Growing uses 8 divisions and slope 2 (steeper lines). Shrinking uses 3 divisions and slope 1
     * (45-degree lines).
     */
    private DiamondMaskCreator(boolean growing) {
        if (growing) {
            this.growing = true;
            this.divisions = 8;
            this.slope = 2.0f;
        } else {
            this.growing = false;
            this.divisions = 3;
            this.slope = 1.0f;
        }

    }

    @Override
    public void drawTile(Context context, Canvas canvas, int tileIndex, int totalTiles) {

        // Bottom layer for diamond
        if (!growing) {
            canvas.drawColor(0xffff0000);
        }

        int w = canvas.getWidth();
        int h = canvas.getHeight();
        float at = ((float) tileIndex / (float) (totalTiles - 1));

        if (!growing) {
            at = 1 - at;
        }

        // Integer division before widening: 720/8 gives a spacing of 90, and 720/3 gives 240.
        float s = Math.min(w, h) / divisions;
        if (at * s <= 0) {
            // A zero width would draw one-pixel lines, so no lines are drawn at all.
            return;
        }
        // The width runs from 0 to the full spacing, so at at 1 neighbouring lines of one slant
        // touch. In shrinking mode at is reversed, so the last tile draws nothing and stays fully
        // red.
        paint.setStrokeWidth(at * s);
        if (growing) {
            paint.setColor(0xffff0000); // colors to draw shapes with
        } else {
            paint.setColor(0);
            // CLEAR erases the red base wherever a line is stroked.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); // colors to draw shapes with
        }

        // Lines start one spacing above the top and end one spacing below the bottom, so stroke
        // ends never show.
        int sys = (int) -s;
        int eys = (int) (h + s);

        // Start points extend 1.5 times the longer side past each edge, because the slanted lines
        // drift sideways by (eys - sys) / slope before reaching the bottom.
        int sxs = (int) (-1.5f * (Math.max(w, h)));
        int exs = (int) (+1.5f * (Math.max(w, h)) + w);

        List<Integer> lines = new ArrayList<Integer>();

        // Each start x produces two lines, one slanting each way, and their crossings make the
        // diamonds. At 1280x720 in growing mode, 57 start points give 114 lines.
        for (int sx = sxs; sx < exs; sx += s) {
            int ss = sx - (int) ((eys - sys) / slope);
            int ee = sx - (int) ((eys - sys) / -slope);

            lines.add(sx);
            lines.add(sys);
            lines.add(ss);
            lines.add(eys);

            lines.add(sx);
            lines.add(sys);
            lines.add(ee);
            lines.add(eys);
        }

        // drawLines takes a flat float array with four values per line: x0, y0, x1, y1.
        float[] ll = new float[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            ll[i] = lines.get(i);
        }
        canvas.drawLines(ll, paint);


    }
    
    @Override
    public String getName() {
    	return "diamond:" + growing;
    }

    @Override
    public void setup(Context context, int totalTiles, int width, int height) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.STROKE);


    }

    @Override
    public void release() {

        paint = null;
    }
}
