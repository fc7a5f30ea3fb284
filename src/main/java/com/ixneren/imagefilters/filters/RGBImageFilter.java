/*
 * Snaps each color channel toward 0 or 255 with one steep color-matrix pass.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class RGBImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		// For an opaque pixel each channel c becomes 200*c + 255 - 32640, clamped: 161 gives 0,
		// 162 gives 15, 163 gives 215, and 164 and above give 255.
		Bundle colorFilterParams =ColorMatrixImageFilter.buildParams(new float[] {
                200,   0,0, 1, -32640,
                0,   200,  0, 1, -32640,
                0,   0, 200,   1, -32640,
                0,   0, 0, 1, 0     		
		});
		
		return new ColorMatrixImageFilter().apply(context, bitmap, colorFilterParams);
	}

}
