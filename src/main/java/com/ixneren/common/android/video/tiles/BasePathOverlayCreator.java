/*
 * Draws the outline or fill of a path for each tile of an overlay, using a paint that subclasses
 * build in createPaint. The shape is scaled relative to the longer canvas side, rotated about its
 * origin and centered, with the scale and rotation remapped from the tile index. Unlike the mask
 * variant, no setup is needed: the paint is created on the first drawTile call and then kept.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.math.Range2F;

/**
 * A base class for custom overlay creators based on {@link GeneralPath}.
 */
public abstract class BasePathOverlayCreator extends OverlayTileBitmapCreator {

	public BasePathOverlayCreator(GeneralPath path, float startScale, float endScale) {
		this(path, startScale, endScale, 0, 0);
	}

	/**
	 * Converted once in the constructor; each tile transforms a copy into scratchPath.
	 */
	private Path basePath;
	private float startScale;
	private float endScale;
	private float startRotation;
	private float endRotation;
	private Paint paint;
	private Path scratchPath = new Path();
	private Matrix matrix = new Matrix();

	public BasePathOverlayCreator(GeneralPath path, float startScale, float endScale, float startRotation, float endRotation) {
		
		basePath = path.toPath();
		this.startScale = startScale;
		this.endScale = endScale;
		this.startRotation = startRotation;
		this.endRotation = endRotation;
	}
	
	/**
	 * Called once, on the first drawTile, with that canvas's size, so stroke widths follow that
	 * first canvas.
	 */
	public abstract Paint createPaint(int width, int height);

	@Override
	public void drawTile(Context context, Canvas canvas, int tileIndex, int totalTiles) {


		int w = canvas.getWidth();
		int h = canvas.getHeight();
		float s1 = Math.max(w, h) * startScale;
		float s2 = Math.max(w, h) * endScale;
		float scale = Range2F.remap(0, totalTiles - 1, tileIndex, s1, s2);
		float rotation = Range2F.remap(0, totalTiles - 1, tileIndex, startRotation, endRotation);
		
		// Created lazily because this class overrides neither setup nor release.
		if (paint == null) {
			paint = createPaint(w, h);
		}
		
		// Same transform order as the mask variant, so a mask and an overlay built from one path
		// and scale range line up.
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postRotate(rotation);
		matrix.postTranslate(w / 2, h / 2);
		basePath.transform(matrix, scratchPath);
		canvas.drawPath(scratchPath, paint);
	}

}
