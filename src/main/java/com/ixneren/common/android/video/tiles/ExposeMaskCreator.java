/*
 * Masks a red rectangle that widens across the full height from one side, reaching the full width
 * on the last tile. setup creates the paint used by drawTile, and release clears it.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Creates a slowly mask moving horizontally
 *
 */
public class ExposeMaskCreator extends MaskTileBitmapCreator {

	public static final class Factory implements TileBitmapCreator.Factory {

		private boolean fromLeft;

		public Factory(boolean fromLeft) {
			this.fromLeft = fromLeft;
		}

		@Override
		public TileBitmapCreator create() {
			return new ExposeMaskCreator(fromLeft);
		}

	}

	private boolean fromLeft;
	private Paint paint;
	
	private ExposeMaskCreator(boolean fromLeft) {
		this.fromLeft = fromLeft;
	}

	@Override
	public void drawTile(Context context, Canvas canvas, int tileIndex, int totalTiles) {

		int w = canvas.getWidth();
		int h = canvas.getHeight();

		// The width covered is the tile's share of the canvas width, truncated. With 1280 pixels
		// and 5 tiles, tile 1 gives 320 and tile 4 gives 1280.
		int t = (int) (canvas.getWidth() * ((float) tileIndex / (totalTiles - 1)));
		RectF r = new RectF();

		// fromLeft grows the rectangle from x=0 rightwards; otherwise it grows from the right edge
		// leftwards.
		if (fromLeft) {
			r.set(0, 0, t, h);
		} else {
			r.set(w - t, 0, w, h);
		}

		canvas.drawRect(r, paint);

	}
	
	@Override
	public String getName() {
		return "expose:" + fromLeft;
	}


	@Override
	public void setup(Context context, int totalTiles, int width, int height) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
	}

	@Override
	public void release() {
		paint = null;
	}
}
