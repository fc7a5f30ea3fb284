/*
 * Builds a mask from red circles scattered over the canvas, each starting after its own random
 * delay and then growing. The layout is drawn randomly once in the constructor and reused for
 * every tile, so circles keep their place as the animation advances. The final tile fills the
 * whole canvas so the mask ends fully covered.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixneren.common.math.Range2F;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Creates circles coming from different points along a grid.
 *
 */
public class CirclesMaskCreator extends MaskTileBitmapCreator {

	public static final class Factory implements TileBitmapCreator.Factory {

		@Override
		public TileBitmapCreator create() {
			return new CirclesMaskCreator();
		}

	}

	/**
	 * Position is stored as fractions, so the same layout fits any canvas size.
	 */
	static class Circle {
		float x; // fraction of the width
		float y; // fraction of the height
		float delay; // lag between circle appearing and circle filling
	}
	
	/**
	 * Holds 32 circles: 3 in each of the 9 grid cells plus 5 anywhere.
	 */
	private List<Circle> circles;
	private Paint paint;

	public CirclesMaskCreator() {
		
		circles = new ArrayList<Circle>();
		// 3 per cell
		Random rand = new Random();
		for (float x = 0; x < 3; x++) {
			for (float y = 0; y < 3; y++) {
				addCircles(rand,3, x / 3, (x + 1) / 3, y / 3, (y + 1) / 3);
			}
		}
		
		// and 5 at the end
		addCircles(rand,5, 0, 1, 0, 1);
		
	}
	
	private void addCircles(Random rand, int count,  float a0, float a1, float b0, float b1) {
		for (int i = 0; i < count; i++) {
			Circle c = new Circle();
			// Each coordinate is uniform within its cell, for example x in [1/3, 2/3) for the
			// middle column.
			c.x = rand.nextFloat() * (a1 - a0) + a0;
			c.y = rand.nextFloat() * (b1 - b0) + b0;
			// The start delay falls in 0..0.6 of the animation.
			c.delay = Range2F.remap(0, 1, rand.nextFloat(), 0, 0.6f);
			circles.add(c);
		}
	}
	
	@Override
	public void drawTile(Context context, Canvas canvas, int tileIndex, int totalTiles) {

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// On a 1280x720 canvas, r1 is 7.2 and r2 is 15% of the 1468.6 diagonal plus 2, about
		// 222.3.
		float r1 = Math.min(w, h) * 0.01f;
		float r2 = (float) Math.sqrt(w * w + h * h) * 0.15f;
		r2 += 2;
		// The last tile is a solid rectangle, whatever radii the circles reached.
		if (tileIndex != totalTiles - 1) {
			for (Circle c : circles) {
				float at = (float) tileIndex / (float) (totalTiles - 1);
				// A circle is absent until at reaches its delay. Its radius is then remapped over
				// the next 0.5 of the animation and rounded to whole pixels.
				if (at >= c.delay) {
					float rc = Math.round(Range2F.remap(c.delay, c.delay + 0.5f, at, r1, r2));
					canvas.drawCircle(c.x * w, c.y * h, rc, paint);
				}
			}
		} else {
			canvas.drawRect(0, 0, w, h, paint);
		}

	

	}

	@Override
	public void setup(Context context, int totalTiles, int width, int height) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setStyle(Paint.Style.FILL);

		paint.setColor(Color.RED);
	}

	/**
	 * The paint is kept so that drawTile still works after release.
	 */
	@Override
	public void release() {
		// nothing to do here...
	}
}
