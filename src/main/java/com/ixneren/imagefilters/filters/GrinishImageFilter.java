package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.GenericFilterParams;
import com.ixneren.imagefilters.filters.basic.GenericImageFilter;

public class GrinishImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		GenericImageFilter gif = new GenericImageFilter();
		
		GenericFilterParams gfp = new GenericFilterParams();
		
		gfp.colorSettingsEnabled = true;
		gfp.saturation =1.0f; 
		gfp.contrast = 0.0f; 
		gfp.brightness = 0.2f; 
		
		gfp.secondaryMatrixEnabled =true;
		// Green is scaled by 1.6 with an offset of 1.6; green 100 becomes 161.6.
		gfp.secondaryMatrix =new float[] {
				  1, 0, 0, 0,  0,
				  0, 1.6f, 0, 0,  1.6f,
				  0, 0, 1, 0,   0,
				  0, 0, 0, 1,  0

		};

		gfp.vignetteEnabled = true;
		gfp.vignetteRadius = 0.65f;
		// The first colour evaluates to 0, fully transparent at the centre; the edge is opaque
		// black.
		gfp.vignetteColors = new int[] {(0x0 << 24) | 0x0, 0xff000000};
		gfp.vignettePositions= new float[] {0, 1};
		
		return gif.apply(context, bitmap, GenericImageFilter.buildBundle(gfp));
	}

}
