/*
 * Recolors the bitmap in place by drawing it onto its own canvas through a combined
 * scale-and-desaturate color filter. It then darkens the edges with the pixel vignette helper. A
 * canvas on the bitmap requires the bitmap to be mutable.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;

public class LomoImageFilter implements ImageFilter {
	
	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// A color matrix for this filter
		ColorMatrix colormatrix_lomo = new ColorMatrix();
		colormatrix_lomo.reset();
		
		// color change
		double compress = 0.7480315f;
		// add is about 0.948, so red and blue are scaled down slightly while green, at about
		// 1.148, is raised; alpha stays at 1.
		float add = (float) (0.2 + compress);
		colormatrix_lomo.setScale(add, (float) (compress + 0.4), add, 1);
		
		// saturation    
		ColorMatrix colormatrix_saturation = new ColorMatrix();
		colormatrix_saturation.reset();
		
		colormatrix_saturation.setSaturation(0.85f);
		
		ColorMatrix colormatrix_final = new ColorMatrix();
		colormatrix_final.reset();
		// postConcat places each later matrix after the current one, so the channel scale runs
		// first and saturation 0.85 applies to its output.
		colormatrix_final.postConcat(colormatrix_lomo);
		colormatrix_final.postConcat(colormatrix_saturation);
		
		ColorMatrixColorFilter filter_final = new ColorMatrixColorFilter(
				colormatrix_final);
		paint.setColorFilter(filter_final);
		canvas.drawBitmap(bitmap, 0, 0, paint);  		
		
		// Add vignette
		double vignetteWidth = 10.00f;
		
		ImageFilterUtil.applyVignette(bitmap, vignetteWidth);
		return FilteredBitmap.fromBitmap(bitmap);
	}
}
