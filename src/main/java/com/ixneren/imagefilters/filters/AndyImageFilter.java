/*
 * Tints the bitmap with a steep per-channel threshold, then draws a drawable overlay over it at
 * one-third opacity.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.R;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class AndyImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		FilteredBitmap fb = FilteredBitmap.fromBitmap(bitmap);
		// For an opaque pixel each channel c becomes 180*c + 255 - 32640, clamped to 0..255: 179
		// gives 0, 181 gives 195, and 182 and above give 255.
		Bundle colorFilterParams =ColorMatrixImageFilter.buildParams(new float[] {
				180,   0,0, 1, -32640,
				0,   180,  0, 1, -32640,
				0,   0, 180,   1, -32640,
				0,   0, 0, 1, 0     		
		});
		
		new ColorMatrixImageFilter().apply(context, bitmap, colorFilterParams);
		ImageFilterUtil.drawResourceWithAlpha(fb.getCanvas(), context, R.drawable.andy_overlay, bitmap.getWidth(), bitmap.getHeight(), .33f);
		
		return fb;
	}

}
