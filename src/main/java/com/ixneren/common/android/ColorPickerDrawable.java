/*
 * Draws a color drop: the drop path filled with the chosen color at the current alpha, a pale
 * shine path over it, then an outline. Both shapes are defined in unit coordinates around the
 * origin and are scaled and centered into the bounds whenever they change. setColor picks a dark
 * or white outline so it stays visible against the fill.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ColorPickerDrawable extends Drawable {
	/**
	 * Shared unit-size outline about one unit tall, centered on the origin; onBoundsChange maps it
	 * into each instance's dropPath.
	 */
	private static Path DROP_SHAPE = GeneralPath.parse("M 0 -0.5 C 0 -0.5 0.333 -0.128 0.333 0.156 C 0.333 0.44 0.12 0.5 0 0.5 C -0.128 0.5 -0.333 0.46 -0.333 0.18 C -0.333 0 0 -0.5 0 -0.5 Z")
			.toPath();
	private static Path SHINE_SHAPE = GeneralPath.parse("M -0.15 -0.1 C -0.15 -0.1 -0.18 0.05 -0.155 0.11 C -0.12 0.18 -0.054 0.22 -0.06 0.29 C -0.068 0.36 -0.12 0.36 -0.15 0.35 C -0.16 0.35 -0.22 0.33 -0.24 0.18 C -0.25 0 -0.15 -0.1 -0.15 -0.1 Z")
			.toPath();
	
	private int alpha = 255;
	private int color = 0xff888888;
	private int strokeColor = 0xffffffff;
	private Path dropPath = new Path();
	private Path shinePath = new Path();
	private float strokeWidth;
	private Context c;

	/**
	 * Rebuilt on every bounds change and used only to place the shared shapes.
	 */
	Matrix matrix = new Matrix();

	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerDrawable(Context c){
		this.c = c;
		strokeWidth = UnitsHelper.dpToPx(c, 1.5f);
	}
	
	public void setColor(int color){
		this.color = color;
		// Averages the RGB channels: white gives 255, above 224, so a dark outline is used;
		// 0xffc0c0c0 gives 192 and keeps the white outline.
		if((Color.red(color) + Color.green(color) + Color.blue(color))/3 > 224){
			strokeColor = 0xff333333;
		} else {
			strokeColor = 0xffffffff;
		}
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		p.setStrokeWidth(0);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		p.setAlpha(alpha);
		canvas.drawPath(dropPath, p);
		
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xc0e0e0e0);
		// Shine opacity scales with the drawable's alpha: 192 at alpha 255, 96 at alpha 128.
		p.setAlpha(0xc0 * alpha / 255);
		canvas.drawPath(shinePath, p);

		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(strokeWidth);
		p.setColor(strokeColor);
		p.setAlpha(alpha);
		canvas.drawPath(dropPath, p);
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) UnitsHelper.dpToPx(c, 48);
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) UnitsHelper.dpToPx(c, 48);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		// Scale is 0.6 of the smaller side, then shapes are moved to the center: 48×48 bounds give
		// a drop about 28.8 px tall centered at (24, 24).
		float scale = Math.min(bounds.width(), bounds.height())*0.6f;

		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate(bounds.centerX(), bounds.centerY());

		DROP_SHAPE.transform(matrix, dropPath);
		SHINE_SHAPE.transform(matrix, shinePath);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
