/*
 * Returns the bitmap wrapped as a FilteredBitmap without changing any pixels, ignoring context and
 * params.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;

public class NoneImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {

		return FilteredBitmap.fromBitmap(bitmap);
	}
}
