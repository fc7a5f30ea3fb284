/*
 * Raises contrast and darkens the bitmap with one color-matrix pass, then overlays a radial
 * vignette. It returns the wrapper built before both passes.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;
import com.ixneren.imagefilters.filters.basic.RadialGradientVignetteImageFilter;

public class LoFiImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params)
			throws ImageFilterException {
		
		FilteredBitmap filteredBitmap = FilteredBitmap.fromBitmap(bitmap);
		
		// apply ColorMatrixFilter with (0.8f, 1.5f, -0.7254902f)
		float[] adjustedColorMatrix = ImageFilterUtil.createAdjustedColorMatrix(0.8f, 1.5f, -0.7254902f);
        
        // Contrast 1.5 scales the RGB rows by 2.5 and brightness -0.7254902 gives an offset near
        // -185, so gray 100 maps to about 65 and gray 150 to about 190.
        ColorMatrixImageFilter colorMatrixImageFilter = new ColorMatrixImageFilter();
        colorMatrixImageFilter.apply(context, bitmap, ColorMatrixImageFilter.buildParams(adjustedColorMatrix));
		
        
        // Four colors for four stop positions: faint white up to 0.6, then semi-transparent black
        // that darkens at 0.9 and 1.
        Bundle vignetteParams = RadialGradientVignetteImageFilter.buildBundle(0.65f, new int[] {0x0affffff,0x0affffff,  0x60000000, 0xa0000000 }, new float[] {0,0.6f, 0.9f, 1} );
        
        new RadialGradientVignetteImageFilter().apply(context, bitmap, vignetteParams);
		
		return filteredBitmap;
	}

}
