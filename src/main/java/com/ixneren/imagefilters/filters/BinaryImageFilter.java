/*
 * Turns the bitmap into black and white with two color-matrix passes, desaturation then a hard
 * threshold. It returns the wrapper built before either pass.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;

public class BinaryImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		FilteredBitmap fb = FilteredBitmap.fromBitmap(bitmap);

		ColorMatrix cm = new ColorMatrix();
        // Saturation 0 produces a matrix that gives each pixel equal R, G and B.
        cm.setSaturation(0);
        
        float[] blackAndWhiteMatrix = cm.getArray();
        
        ColorMatrixImageFilter cmif = new ColorMatrixImageFilter();
        cmif.apply(context, bitmap, ColorMatrixImageFilter.buildParams(blackAndWhiteMatrix));
        
        // On an opaque gray pixel each channel c becomes 255*c + 255 - 32640 = 255*c - 32385,
        // clamped: 127 gives 0 and 128 gives 255, so all three channels land on the same side.
        float[] brightMatrix = new float[] {
 			255f,   0,0, 1, -32640,
 			0,   255f,  0, 1, -32640,
 			0,   0, 255f,   1, -32640,
 			0,   0, 0, 1, 0     		
 		};
        
        
        new ColorMatrixImageFilter().apply(context, bitmap, ColorMatrixImageFilter.buildParams(brightMatrix));
        
		return fb;
	}

}
