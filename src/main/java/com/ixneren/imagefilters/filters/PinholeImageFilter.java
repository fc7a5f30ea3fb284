/*
 * Draws a fixed drawable overlay at full opacity on the wrapper's canvas, stretched to the
 * bitmap's width and height, and returns that wrapper.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.R;

public class PinholeImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		FilteredBitmap fb = FilteredBitmap.fromBitmap(bitmap);
		ImageFilterUtil.drawResource(fb.getCanvas(), context, R.drawable.pinhole_overlay, bitmap.getWidth(), bitmap.getHeight());
		
		return fb;
	}

}
