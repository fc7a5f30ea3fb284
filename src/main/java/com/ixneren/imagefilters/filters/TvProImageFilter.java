/*
 * Raises contrast with one color-matrix pass over the input and returns the FilteredBitmap made
 * from the input before that pass.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class TvProImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap in, Bundle params) throws ImageFilterException {
		FilteredBitmap fb = FilteredBitmap.fromBitmap(in);
		
        ColorMatrix cm = new ColorMatrix();
        // Red and green are scaled by 2.1 and blue by 2.52, each less 140.25. A channel of 128
        // gives about 128.5 for red and green but about 182 for blue, so mid-tones lean blue.
        cm.set(new float[] {2.1f, 0, 0, 0, -140.24998f,
        		0, 2.1f, 0, 0, -140.24998f,
        					0, 0, 2.52f, 0, -140.24998f,
        					0, 0, 0, 1, 0});
		float ar[] = cm.getArray();

		new ColorMatrixImageFilter().apply(context, in, ColorMatrixImageFilter.buildParams(ar));

		return fb;
	}

}
