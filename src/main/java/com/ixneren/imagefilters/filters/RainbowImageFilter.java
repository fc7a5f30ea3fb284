/*
 * Scales each pixel's red, green and blue by its distance from a different corner, producing a
 * color wash across the image. It writes the pixels back in place, so the bitmap must be mutable.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;

public class RainbowImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap bitmap, Bundle params) throws ImageFilterException {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		
        // Red is measured from the top-left, green from the top-right and blue from the
        // bottom-left; all three distances are divided by width.
        double x0 = 0;
        double y0 = 0;
        double x1 = width;
        double y1 = 0;
        double x2 = 0;
        double y2 = height;

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double r0 = Math.sqrt(Math.pow(x0 - x, 2) + Math.pow(y0 - y, 2)) /width;         
				double r1 = Math.sqrt(Math.pow(x1 - x, 2) + Math.pow(y1 - y, 2)) /width;         
				double r2 = Math.sqrt(Math.pow(x2 - x, 2) + Math.pow(y2 - y, 2)) /width;         
				
				int idx = y * width + x;
                
                
                int color = pixels[idx];
                                
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                                
                // Compound assignment truncates: at (50, 0) in a 100 x 100 bitmap, r0 = 0.5, r1 =
                // 0.5 and r2 ≈ 1.118, so (200, 200, 200) becomes (100, 100, 223).
                red *= r0;
                green *= r1;
                blue *= r2;
                                
                // Ratios above 1 can push a channel past 255, which is clamped here; Color.rgb
                // also drops the source alpha.
                red = Math.min(255, Math.max(0, red));
                green = Math.min(255, Math.max(0, green));
                blue = Math.min(255, Math.max(0, blue));
                
                color = Color.rgb(red, green, blue);
                
				pixels[idx] = color;                
			}
		}
		
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		
		return FilteredBitmap.fromBitmap(bitmap);
	}
}
