/*
 * Darkens the bitmap evenly with one fixed color-matrix pass.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class DarkyImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		// Subtracts 60 from each of R, G and B; with clamping, (50, 80, 200) becomes (0, 20, 140),
		// so dark areas flatten to black.
		float[] darkenMatrix = new float[] {
				1,   0,0, 0, -60,
				0,   1,  0, 0, -60,
				0,   0, 1,   0, -60,
				0,   0, 0, 1, 0     		
		};
		
        return new ColorMatrixImageFilter().apply(context, bitmap, ColorMatrixImageFilter.buildParams(darkenMatrix));
	}

}
