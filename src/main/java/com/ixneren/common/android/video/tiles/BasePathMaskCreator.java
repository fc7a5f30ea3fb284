/*
 * Fills a red shape as a mask tile, scaling and rotating it per tile and centering it on the
 * canvas. The constructor converts the GeneralPath to a Path once. setup creates the paint, so it
 * must run before drawTile, and release drops the paint again.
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

/**
 * A base class for custom mask creators based on {@link GeneralPath}.
 */
public class BasePathMaskCreator extends MaskTileBitmapCreator {

	/**
	 * The untransformed shape, treated as centered on its origin; each tile's scale is relative to
	 * the longer canvas side.
	 */
	private Path basePath;
	private float startScale;
	private float endScale;
	private float startRotation;
	private float endRotation;
	private Paint paint;
	private Matrix matrix = new Matrix();
	private Path scratchPath = new Path();
	
	public BasePathMaskCreator(GeneralPath path, float startScale, float endScale) {
		this(path, startScale, endScale, 0, 0);
	}
	
	public BasePathMaskCreator(GeneralPath path, float startScale, float endScale, float startRotation, float endRotation) {
		
		basePath = path.toPath();
		this.startScale = startScale;
		this.endScale = endScale;
		this.startRotation = startRotation;
		this.endRotation = endRotation;
	}

	@Override
	public void drawTile(Context context, Canvas canvas, int tileIndex, int totalTiles) {


		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// For a 1280x720 canvas with scales 0 and 2, s1 is 0 and s2 is 2560. Both scale and
		// rotation are remapped from the tile range 0..totalTiles-1 onto their start and end
		// values.
		float s1 = Math.max(w, h) * startScale;
		float s2 = Math.max(w, h) * endScale;
		float scale = Range2F.remap(0, totalTiles - 1, tileIndex, s1, s2);
		float rotation = Range2F.remap(0, totalTiles - 1, tileIndex, startRotation, endRotation);
		
		// Scale and rotate about the path origin first, then move that origin to the canvas
		// center; w / 2 is integer division, so 1281 gives 640.
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postRotate(rotation);
		matrix.postTranslate(w / 2, h / 2);
		// Writes into the reused scratchPath, so basePath stays intact for every later tile.
		basePath.transform(matrix, scratchPath);
		canvas.drawPath(scratchPath, paint);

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
