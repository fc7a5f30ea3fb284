/*
 * Darkens the input with one color-matrix pass, then draws a worn texture at the input's full size
 * onto the FilteredBitmap's canvas.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.R;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class WornImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap in, Bundle params) throws ImageFilterException {
		FilteredBitmap fb = FilteredBitmap.fromBitmap(in);

		// Blue loses more than red and green, so a gray pixel of 100 leaves as 40, 40, 10 and
		// takes a yellow cast.
		float[] darkenMatrix =
		{
				1f,		0,		0,		0, -60.0f,
				0,		1f,		0,		0, -60.0f,
				0,		0,		1f,	0, -90.0f,
				0,		0,		0,		1f,	 0
		};

		new ColorMatrixImageFilter().apply(context, in, ColorMatrixImageFilter.buildParams(darkenMatrix));

		ImageFilterUtil.drawResource(fb.getCanvas(), context, R.drawable.worn_texture, in.getWidth(), in.getHeight());
		return fb;
	}

}
