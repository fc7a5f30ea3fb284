/*
 * Mask of a filled rectangle centred in the tile that grows with decelerating easing until it
 * covers the whole tile. setup must run before drawTile because it creates the paint, and release
 * drops the paint again.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.math.Range2F;

public class SquareMaskCreator extends MaskTileBitmapCreator {
	static Interpolator interpolator = new DecelerateInterpolator();
	
	private Paint paint;

	public SquareMaskCreator() {
	}

	@Override
	public void release() {
		paint = null;
	}

	@Override
	public String getName() {
		return "square";
	}

	@Override
	public void drawTile(Context context, Canvas canvas,
			int frameNumber, int totalFrames) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		float minS = Math.min(w, h) * 0.05f;
		
		int cx = w / 2;
		int cy = h / 2;

		// Dividing by totalFrames - 1 makes the first frame 0 and the last frame exactly 1.
		float t = interpolator.getInterpolation((float) frameNumber / (float) (totalFrames-1));
		
		// These are half-sizes. For a 200 by 100 tile, minS is 5; at t = 1 sizeX is 102 and sizeY
		// is 52, so the rectangle spans -2..202 by -2..102 and overlaps every edge.
		float sizeX = Range2F.remap(0, 1, t, minS, cx + 2);
		float sizeY = Range2F.remap(0, 1, t, minS, cy + 2);
		
		// In an ALPHA_8 bitmap only the opaque alpha of this colour matters.
		paint.setColor(0xffff0000);
		
		canvas.drawRect(cx - sizeX, cy - sizeY, cx + sizeX, cy +sizeY, paint);
	}

	@Override
	public void setup(Context context, int totalTiles, int width, int height) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
	}
	public static final class Factory implements TileBitmapCreator.Factory {
		@Override
		public TileBitmapCreator create() {
			return new SquareMaskCreator();
		}
	}
}
