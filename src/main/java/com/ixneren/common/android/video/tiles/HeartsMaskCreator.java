/*
 * Builds a mask from many small red hearts at random grid positions that appear after short delays
 * and grow, ending with the whole tile filled. The layout is chosen once in the constructor and
 * reused across tiles. The drawing and placement helpers are static and take all state as
 * parameters, so other classes in this package can reuse them with their own lists.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.math.Range2F;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Creates a mask of hearts growing from random points along a grid.
 *
 */
public class HeartsMaskCreator extends MaskTileBitmapCreator {

	public static final class Factory implements TileBitmapCreator.Factory {

		@Override
		public TileBitmapCreator create() {
			return new HeartsMaskCreator();
		}

	}

	/**
	 * The same path data as HeartMaskCreator.heartPath, parsed separately; its unit size makes the
	 * scale equal to the heart's width in pixels.
	 */
	static final GeneralPath heartPath = GeneralPath.parse("M 0 -.34C.07 -.5 .5 -.5 .5 -.19C.5 .06 0 .4 0 .46C0 .4 -.5 .06 -.5 -.19C-.5 -.5 -.07 -.5 0 -.34 Z");

	
	/**
	 * Position is stored as fractions, so the same layout fits any canvas size.
	 */
	static class PathInfo {
		float x; // fraction of the width
		float y; // fraction of the height
		float delay; // lag between path appearing and path filling
		float rotation; // in degrees
	}

	
	/**
	 * Holds 53 hearts: 3 in each of the 16 grid cells plus 5 anywhere.
	 */
	private List<PathInfo> pathInfos;
	private Matrix matrix = new Matrix();
	private Paint paint;
	
	private HeartsMaskCreator() {
		
		pathInfos = new ArrayList<PathInfo>();

		Random rand = new Random();
		for (float x = 0; x < 4; x++) {
			for (float y = 0; y < 4; y++) {
				addPaths(pathInfos, rand, 3, x / 4, (x + 1) / 4, y / 4, (y + 1) / 4, 0);
			}
		}
		
		// and 5 at the end
		addPaths(pathInfos, rand,5, 0, 1, 0, 1, 0);
		
	}
	
	/**
	 * Appends count entries. Each coordinate is uniform within [a0, a1) and [b0, b1), and each
	 * delay falls in 0..0.1.
	 */
	static void addPaths(List<PathInfo> pathInfos, Random rand, int count,  float a0, float a1, float b0, float b1, float rotation) {
		for (int i = 0; i < count; i++) {
			PathInfo pathInfo = new PathInfo();
			
			pathInfo.x =  rand.nextFloat() * (a1 - a0) + a0;
			pathInfo.y =  rand.nextFloat() * (b1 - b0) + b0;
			
			pathInfo.delay = Range2F.remap(0, 1, rand.nextFloat(), 0, 0.1f);
			pathInfo.rotation = rotation;
			
			pathInfos.add(pathInfo);
		}
	}
	
	static void drawHearts(Canvas canvas, int tileIndex, int totalTiles, Paint paint, List<PathInfo> pathInfos, Matrix matrix) {

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// Scales run from 1% of the shorter side to 25% of the longer side, for example 7.2 to 320
		// on 1280x720.
		float r1 = Math.min(w, h) * 0.01f;
		float r2 = Math.max(w, h) * 0.25f;
		
		if (tileIndex != totalTiles - 1) {
			for (PathInfo pathInfo : pathInfos) {
				float at = (float) tileIndex / (float) (totalTiles - 1);
				if (at >= pathInfo.delay) {
					// The growth window ends later for later hearts: a delay of 0.1 grows over at
					// 0.1..0.43, and a delay of 0 grows over 0..0.3.
					float s = Range2F.remap(pathInfo.delay, 1.3f * pathInfo.delay + 0.3f, at, r1, r2);
					// A fresh Path for each heart and tile is needed because transform without a
					// destination rewrites the path in place.
					Path path = heartPath.toPath();
					
					matrix.reset();
					matrix.postScale(s, s);
					// Scale and rotate about the heart's origin, then move it to its spot on the
					// canvas.
					matrix.postRotate(pathInfo.rotation);
					matrix.postTranslate(pathInfo.x * w, pathInfo.y * h);
					path.transform(matrix);
					
					canvas.drawPath(path, paint);
				}
			}
		} else {
			// The last tile is a solid rectangle, whatever sizes the hearts reached.
			canvas.drawRect(0, 0, w, h, paint);
		}

	}
	


	@Override
	public void drawTile(Context context, Canvas canvas, int tileIndex, int totalTiles) {
		
		drawHearts(canvas, tileIndex, totalTiles, paint, pathInfos, matrix);

	}

	@Override
	public void setup(Context context, int totalTiles, int width, int height) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setStyle(Paint.Style.FILL);

		paint.setColor(Color.RED);
	}

	/**
	 * The paint is kept, so drawTile still works after release.
	 */
	@Override
	public void release() {
	}
}
