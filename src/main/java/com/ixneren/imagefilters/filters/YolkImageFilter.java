/*
 * Warms the input with two color-matrix passes: first an adjusted matrix from ImageFilterUtil,
 * then a fixed shift.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class YolkImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap in, Bundle params) throws ImageFilterException {
		FilteredBitmap fb = FilteredBitmap.fromBitmap(in);
        
        float ar[]= ImageFilterUtil.createAdjustedColorMatrix(0.7f, 0.3f, -0.1f);
        
        // Adds 10 to red and green and takes 60 from blue, pushing colors toward yellow. A gray of
        // 100 leaves this pass as 110, 110, 40, and any blue under 60 clamps to 0.
        float[] shiftMatrix =
        {
        		1, 0, 0, 0, 10,
        		0, 1, 0, 0, 10,
        		0, 0, 1, 0, -60,
        		0, 0, 0, 1, 0
        };
        
        ColorMatrixImageFilter colorMatrixImageFilter = new ColorMatrixImageFilter();
        colorMatrixImageFilter.apply(context, in, ColorMatrixImageFilter.buildParams(ar));
        colorMatrixImageFilter.apply(context, in, ColorMatrixImageFilter.buildParams(shiftMatrix));

		return fb;
	}

}
