/*
 * Mask of a pie-shaped wiper pivoting at the tile's top centre. With accelerate-decelerate easing
 * it sweeps from pointing right, down, to pointing left, and the inverted form goes left to right.
 * setup must precede drawTile because it creates the paint.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.math.Range2F;

public class WiperMaskCreator extends MaskTileBitmapCreator {
	private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	
  private boolean inverted;
	private Paint paint;

	private WiperMaskCreator(boolean inverted) {
		this.inverted = inverted;
	}

	public static final class Factory implements TileBitmapCreator.Factory {
		private boolean inverted;
		
		public Factory(boolean inverted) {
			super();
			this.inverted = inverted;
		}

		@Override
		public TileBitmapCreator create() {
			return new WiperMaskCreator(inverted);
		}
	}

	@Override
	public void release() {
		paint = null;
	}

	@Override
	public String getName() {
		return "wiper:" + inverted; 
	}

	@Override
	public void drawTile(Context context, Canvas canvas, int frameNumber, int totalFrames) {
		// The last frame gives t = 1, which means a full 180° sweep.
		float t = interpolator.getInterpolation((float) frameNumber / (totalFrames - 1));
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		// Integer division puts the pivot half a pixel left on odd widths.
		float cx = w / 2;
		// The diagonal exceeds the distance from the top centre to any corner, so a full sweep
		// covers the tile.
		float r = (float) Math.sqrt(w * w + h * h);
		
		float sweepAngle = Range2F.remap(0f, 1f, t, 0, 180);
		if (inverted) {
			sweepAngle = -sweepAngle;
		}
		
		// Android measures angles clockwise from the positive x axis, so 0 points right and 180
		// points left.
		float sa = inverted ? 180 : 0;
		
		// useCenter true draws a wedge back to the pivot rather than a chord segment.
		canvas.drawArc(new RectF(cx-r, -r, cx+r, r), sa, sweepAngle, true, paint);
	}

	@Override
	public void setup(Context context, int totalTiles, int width, int height) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(0xffff0000);
	}
}
