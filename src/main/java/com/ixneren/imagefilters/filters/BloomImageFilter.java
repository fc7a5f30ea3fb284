/*
 * Fills one parameter set for the generic filter, made of color settings, an extra color matrix
 * and a vignette, and returns the result of a single run.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.GenericFilterParams;
import com.ixneren.imagefilters.filters.basic.GenericImageFilter;

public class BloomImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		GenericImageFilter gif = new GenericImageFilter();
		
		GenericFilterParams gfp = new GenericFilterParams();
		
		gfp.colorSettingsEnabled = true;
		gfp.saturation =1.0f; 
		gfp.contrast = 0.0f; 
		gfp.brightness = 0.1f; 
		
		gfp.secondaryMatrixEnabled =true;
		// In the 4x5 color-matrix row layout this keeps each channel and adds 30 to red, 30 to
		// green and 90 to blue, so (100, 100, 100) becomes (130, 130, 190).
		gfp.secondaryMatrix =new float[] {
				  1, 0, 0, 0,  30,
				  0, 1, 0, 0,  30,
				  0, 0, 1, 0,   90,
				  0, 0, 0, 1,  0

		};

		gfp.vignetteEnabled = true;
		gfp.vignetteRadius = 0.9f;
		// Paired with the positions below: fully transparent at 0, and half-opaque dark blue
		// (alpha 0x80) at 1.
		gfp.vignetteColors = new int[] {0x00000000, 0x80000066};
		gfp.vignettePositions= new float[] {0, 1};
		
		return gif.apply(context, bitmap, GenericImageFilter.buildBundle(gfp));
	}

}
