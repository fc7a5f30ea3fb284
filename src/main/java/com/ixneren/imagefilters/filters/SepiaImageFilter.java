package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class SepiaImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		// The classic sepia tone: every channel mixes red, green and blue, red weighted most and
		// blue least, so grey 128 becomes 173, 154, 120.
		float[] sepiaMatrix = new float[] {
				0.393f, 0.769f, 0.189f, 0, 0,
				0.349f, 0.686f, 0.168f, 0, 0,
				0.272f, 0.534f, 0.131f, 0, 0,
				0,      0,      0,      1, 0
		};

		return new ColorMatrixImageFilter().apply(context, bitmap, ColorMatrixImageFilter.buildParams(sepiaMatrix));
	}

}
