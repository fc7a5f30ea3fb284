/*
 * Gives the bitmap a cool cast with one fixed color-matrix pass.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class CoolImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		// Identity plus offsets of 10, 10 and 60 on red, green and blue, so (100, 100, 100)
		// becomes (110, 110, 160); alpha is left untouched.
		float[] coolImageMatrix = new float[] {
				1,   0,0, 0, 10,
				0,   1,  0, 0, 10,
				0,   0, 1,   0, 60,
				0,   0, 0, 1, 0     		
		};
		
        
        return new ColorMatrixImageFilter().apply(context, bitmap, ColorMatrixImageFilter.buildParams(coolImageMatrix));
	}

}
