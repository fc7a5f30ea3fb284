/*
 * Gives an aged look in four steps: a color shift and an adjusted matrix from ImageFilterUtil
 * applied to the input, a tinted radial vignette, and a texture drawn at alpha 0.25 onto the
 * FilteredBitmap's canvas. The texture is stretched to the input's width and height.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.R;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;
import com.ixneren.imagefilters.filters.basic.RadialGradientVignetteImageFilter;

public class VintageImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap in, Bundle params) throws ImageFilterException {
		FilteredBitmap fb = FilteredBitmap.fromBitmap(in);
        Canvas c = fb.getCanvas();
        int w = in.getWidth();
		int h = in.getHeight();

		float ar[]= ImageFilterUtil.createAdjustedColorMatrix(1.8f, -0.2f, 0f);
		// Adds 10 to red and green and takes 20 from blue. A red of 250 clamps at 255, and a blue
		// of 15 clamps at 0.
		float[] shiftMatrix =
        {
                1, 0, 0, 0, 10,
                0, 1, 0, 0, 10,
                0, 0, 1, 0, -20,
                0, 0, 0, 1, 0
        };

		ColorMatrixImageFilter colorMatrixImageFilter = new ColorMatrixImageFilter();
		colorMatrixImageFilter.apply(context, in, ColorMatrixImageFilter.buildParams(shiftMatrix));
		colorMatrixImageFilter.apply(context, in, ColorMatrixImageFilter.buildParams(ar));

		// The vignette radius is 0.65, and the gradient stops at 0, 0.6, 0.9 and 1 pair one-to-one
		// with the four colors, in the same order.
		new RadialGradientVignetteImageFilter().apply(context, in,
				RadialGradientVignetteImageFilter.buildBundle(0.65f,
						new int[]{0x11ffffff,0x11ffffff,0x40eebbbb,0xa0eebbbb},
						new float[]{0f, 0.6f, 0.9f, 1f}));
		
        ImageFilterUtil.drawResourceWithAlpha(c, context, R.drawable.vintage_texture, w, h, 0.25f);		
		return fb;
	}

}
