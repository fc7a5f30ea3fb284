/*
 * Masks a red pie slice that sweeps around the canvas center, widening its angle and radius on
 * each tile. The Factory carries the direction into a private constructor, setup creates the fill
 * paint before drawing, and release drops it.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixneren.common.math.Range2F;

/**
 * Creates a mask of a growing pie slice sweeping around the center.
 *
 */
public class ClockMaskCreator extends MaskTileBitmapCreator {
	

	public static final class Factory implements TileBitmapCreator.Factory {

		private boolean counterClockwise;

		public Factory(boolean counterClockwise) {
			this.counterClockwise = counterClockwise;
		}

		@Override
		public TileBitmapCreator create() {
			return new ClockMaskCreator(counterClockwise);
		}

	}

	private Paint paint;
	/**
	 * Negates the sweep: Android's drawArc sweeps clockwise for positive angles, so a negative
	 * angle sweeps the other way.
	 */
	boolean counterClockwise;
	
	private ClockMaskCreator(boolean counterClockwise) {
		this.counterClockwise = counterClockwise;

	}

	@Override
	public void drawTile(Context context, Canvas canvas, int tileIndex, int totalTiles) {

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		int cx = w / 2;
		int cy = h / 2;

		// The radius grows from 10% of the shorter side to half the diagonal plus 2, so the last
		// slice reaches past the corners.
		float r1 = Math.min(w, h) * 0.1f;
		float r2 = (float) Math.sqrt(w * w + h * h) / 2;
		r2 += 2;

		float at = (float) tileIndex / (float) (totalTiles - 1);
		// The sweep is remapped from 5 to 360 degrees, so even the first tile shows a thin wedge
		// instead of nothing.
		float a = Range2F.remap(0, 1.0f, at, 5, 360f);
		if (counterClockwise) {
			a = -a;
		}
		float rc = Range2F.remap(0, 1.0f, at, r1, r2);

		// Starts at angle 0, the 3 o'clock direction. useCenter true closes the arc through the
		// center into a wedge.
		canvas.drawArc(new RectF(cx - rc, cy - rc, cx + rc, cy + rc), 0, a, true, paint);

	}
	
	@Override
	public String getName() {
		return "clock:" + counterClockwise;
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
