/*
 * Renders a washed-out grayscale of the bitmap through one color-matrix pass.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class BlackAndWhite1ImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		// Contrast -0.2 scales the RGB rows by 0.8 and brightness 0.3 adds 255 * 0.3 = 76.5 to
		// each RGB offset, so a gray of 128 ends near 0.8*128 + 76.5 = 178.9.
		float[] adjustedColorMatrix = ImageFilterUtil.createAdjustedColorMatrix(0, -0.2f, 0.3f);
        
        return new ColorMatrixImageFilter().apply(context, bitmap, ColorMatrixImageFilter.buildParams(adjustedColorMatrix));
	}

}
