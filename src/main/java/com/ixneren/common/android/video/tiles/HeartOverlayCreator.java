/*
 * Strokes a pink heart outline that grows in step with HeartMaskCreator's filled heart.
 */
package com.ixneren.common.android.video.tiles;

import android.graphics.Paint;

import com.ixneren.common.math.MathF;

/**
 * Draws a line drawing of a heart. 
 *
 */
public class HeartOverlayCreator extends BasePathOverlayCreator {

	/**
	 * Called by the base class on the first drawTile. The stroke is 2% of the shorter side, held
	 * to a floor of 1.
	 */
	@Override
	public Paint createPaint(int width, int height) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xffffc0cb);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(MathF.maxFloat(1, Math.min(width, height) * 0.02f));
		return paint;
	}

	public static final class Factory implements TileBitmapCreator.Factory {

		@Override
		public TileBitmapCreator create() {
			return new HeartOverlayCreator();
		}

	}

	private HeartOverlayCreator() {
		// The same path and scale range as HeartMaskCreator, so the outline follows the mask's
		// edge.
		super(HeartMaskCreator.heartPath, 0, 2);
	}

	@Override
	public String getName() {
		return "heartoverlay";
	}
	
}
