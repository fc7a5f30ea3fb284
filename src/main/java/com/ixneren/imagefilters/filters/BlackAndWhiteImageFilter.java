/*
 * Converts the bitmap to plain grayscale with one color-matrix pass and returns that pass's
 * result.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class BlackAndWhiteImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		// Contrast 0 gives a scale factor of 1 and brightness 0 adds no offset, so this is just
		// the saturation-0 gray matrix.
		float[] adjustedColorMatrix = ImageFilterUtil.createAdjustedColorMatrix(0, 0,0);
        
        return new ColorMatrixImageFilter().apply(context, bitmap, ColorMatrixImageFilter.buildParams(adjustedColorMatrix));
	}

}
