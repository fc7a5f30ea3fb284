/*
 * Warms the colors with the generic filter and wraps the bitmap. It then darkens the bitmap's
 * edges with the pixel vignette helper, using a 20-pixel falloff.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.GenericFilterParams;
import com.ixneren.imagefilters.filters.basic.GenericImageFilter;

public class ChampaignImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		GenericImageFilter gif = new GenericImageFilter();
		
		GenericFilterParams gfp = new GenericFilterParams();
		
		gfp.colorSettingsEnabled = true;
		gfp.saturation =0.5f; 
		gfp.contrast = 0.3f; 
		gfp.brightness = 0.05f; 
		
		gfp.secondaryMatrixEnabled =true;
		// Adds 30 to red and 10 to green and subtracts 60 from blue, so (100, 100, 100) becomes
		// (130, 110, 40).
		gfp.secondaryMatrix =new float[] {
				  1, 0, 0, 0,  30,
				  0, 1, 0, 0,  10,
				  0, 0, 1, 0,   -60,
				  0, 0, 0, 1,  0

		};

		// The generic filter's return value is not used; the wrapper below is built from bitmap
		// instead.
		gif.apply(context, bitmap, GenericImageFilter.buildBundle(gfp));
		
		FilteredBitmap filteredBitmap = FilteredBitmap.fromBitmap(bitmap);
		
		ImageFilterUtil.applyVignette(bitmap,20);
		
		return filteredBitmap;
	}

}
