/*
 * Makes the negative of a bitmap by handing a fixed 20-value colour matrix, four rows of five, to
 * ColorMatrixImageFilter. The params bundle passed in is not read.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class NegativeImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		// Inverts every colour channel (c becomes 255 - c) and keeps alpha.
		float[] negativeMatrix = new float[] {
				-1,  0,  0, 0, 255,
				 0, -1,  0, 0, 255,
				 0,  0, -1, 0, 255,
				 0,  0,  0, 1, 0
		};

		// Each matrix row is one output channel: four weights on the input channels, then an
		// offset, so red 30 comes out as 225.
		return new ColorMatrixImageFilter().apply(context, bitmap, ColorMatrixImageFilter.buildParams(negativeMatrix));
	}

}
