/*
 * Recolors a bitmap through a 4x5 color matrix passed in a Bundle under the key "e". buildParams
 * makes such a Bundle, and apply draws the input through the matrix onto the canvas of a
 * FilteredBitmap built from that input.
 */
package com.ixneren.imagefilters.filters.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;

public class ColorMatrixImageFilter implements ImageFilter {
	
	public static Bundle buildParams(float[] matrix) {
		Bundle ret = new Bundle();
		ret.putFloatArray("e", matrix);
		return ret;
	}

	@Override
	public FilteredBitmap apply(Context context, Bitmap in, Bundle params) throws ImageFilterException {
		// A null input returns null instead of throwing.
		if (in == null){
			return null;		
		}
		
		FilteredBitmap ifb = FilteredBitmap.fromBitmap(in);
		float[] colorMatrix = params.getFloatArray("e");
		
		ColorMatrix cm = new ColorMatrix();
        cm.set(colorMatrix);
        Paint p = new Paint();
        // The array is read row by row: each output channel is a weighted sum of R, G, B and A
        // plus a fifth-column offset in 0-255 units, clamped to 0-255.
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(colorMatrix);
        p.setColorFilter(f);
        Matrix matrix = new Matrix();
        Canvas c = ifb.getCanvas();
        c.drawBitmap(in, matrix, p);

        return ifb;
	}
}
