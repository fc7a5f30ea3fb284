/*
 * Draws a soft white vertical band that crosses the tile from one side to the other as the tile
 * index advances. setup fixes the band width from the given size, and drawTile builds a horizontal
 * gradient centered on the band's current x for each tile.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.ixneren.common.math.MathF;

/**
 * Draws a soft vertical line moving horizontally across the tile.
 *
 */
public class ExposeOverlayCreator extends OverlayTileBitmapCreator {

	public static final class Factory implements TileBitmapCreator.Factory {

		private boolean fromLeft;

		public Factory(boolean fromLeft) {
			this.fromLeft = fromLeft;
		}

		@Override
		public TileBitmapCreator create() {
			return new ExposeOverlayCreator(fromLeft);
		}

	}

	private Paint paint;
	/**
	 * Used both as the stroke width and as the gradient span, so the white fades to transparent
	 * exactly at the stroke edges.
	 */
	private float gradientWidth;
	private boolean fromLeft;

	public ExposeOverlayCreator(boolean fromLeft) {
		this.fromLeft = fromLeft;
	}

	@Override
	public void drawTile(Context context, Canvas canvas, int tileIndex, int totalTiles) {

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// With 5 tiles, tile 2 gives at 0.5, putting the band at the horizontal center in either
		// direction.
		float at = (float) tileIndex / (totalTiles - 1);
		float x;
		if (fromLeft) {
			x = w * at;
		} else {
			x = w * (1 - at);
		}

		// A new shader is needed each tile because its position follows x. Color 0 is transparent,
		// so the band fades from transparent to white and back, and CLAMP keeps the area outside
		// the band transparent.
		paint.setShader(new LinearGradient(x - (gradientWidth / 2), 0, x + (gradientWidth / 2), 0, new int[] { 0, Color.WHITE, 0 }, null, Shader.TileMode.CLAMP));
		canvas.drawLine(x, 0, x, h, paint);

	}
	
	@Override
	public String getName() {
		return "expose:" + fromLeft;
	}

	@Override
	public void setup(Context context, int totalTiles, int width, int height) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);

		// The band is 8% of the shorter side, for example 57.6 at 720, held to a floor of 1.
		gradientWidth = MathF.maxFloat(1,Math.min(width, height) * 0.08f);
		paint.setStrokeWidth(gradientWidth);

	}

	@Override
	public void release() {
		paint = null;
	}
}
