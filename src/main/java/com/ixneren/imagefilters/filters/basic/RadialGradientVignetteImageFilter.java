/*
 * Paints a radial color gradient, centered on the bitmap, over its whole area. buildBundle packs
 * radius, colors and positions under keys "a", "b" and "c", which apply reads back by the same
 * keys.
 */
package com.ixneren.imagefilters.filters.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;

public class RadialGradientVignetteImageFilter implements ImageFilter {

	public static Bundle buildBundle(float radius, int[] colors, float[] positions) {
		Bundle params = new Bundle();
		
		params.putFloat("a", radius);
		params.putIntArray("b", colors);
		params.putFloatArray("c", positions);
		
		return params;
	}
	
	@Override
	public FilteredBitmap apply(Context context, Bitmap inputBitmap,
			Bundle params) throws ImageFilterException {
		FilteredBitmap fb = FilteredBitmap.fromBitmap(inputBitmap);
		Canvas canvas = fb.getCanvas();
		
		float vignetteRadius = params.getFloat("a");
		int[] vignetteColors = params.getIntArray("b");
		float[] vignettePositions = params.getFloatArray("c");
		
		int w = inputBitmap.getWidth();
		int h = inputBitmap.getHeight();
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		// The radius is a fraction of the width: radius 0.75 on a 400x300 bitmap gives 300 px
		// around the center (200,150), and integer division truncates the center for odd sizes.
		// CLAMP repeats the edge color past the radius so the corners are covered. RadialGradient
		// requires at least two colors and, when positions is non-null, the same number of
		// positions.
		paint.setShader(new RadialGradient(w/2, h/2, vignetteRadius * w, vignetteColors, vignettePositions, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, h, paint);
		
		
		return fb;
	}

}
