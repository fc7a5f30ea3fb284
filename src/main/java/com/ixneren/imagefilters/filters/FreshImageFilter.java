/*
 * Slightly raises saturation, contrast and brightness with one color-matrix pass.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class FreshImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		// Saturation 1.2 pushes colors past their original strength, contrast 0.1 scales the RGB
		// rows by 1.1, and brightness 0.1 adds 25.5 to each RGB offset.
		float[] adjustedColorMatrix = ImageFilterUtil.createAdjustedColorMatrix(1.2f, 0.1f,0.1f);
        
        return new ColorMatrixImageFilter().apply(context, bitmap, ColorMatrixImageFilter.buildParams(adjustedColorMatrix));
	}

}
