/*
 * Shared helpers for the filters: an in-place pixel vignette, drawing of scaled overlay bitmaps
 * from a resource or a path onto a canvas, and building saturation, contrast and brightness color
 * matrices as 20-float arrays. The vignette reads every pixel, darkens those outside a circle and
 * writes them all back, so the bitmap must be mutable. Each drawing helper ends in
 * drawScaledBitmap, which stretches the source to the given size at the canvas origin.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.android.BitmapHelper;

public class ImageFilterUtil {
	/**
	 * Darkens pixels beyond radius rFull by |1 - ((r - rFull) / falloffPixels)^2|. With a falloff
	 * of 20: 1 px out subtracts about 1, 20 px out subtracts 0, and 100 px out subtracts 24.
	 */
	public static void applyVignette(Bitmap bitmap,
			double falloffPixels) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// Integer math based on width only: width 1000 gives 500 * 95 / 100 = 475, so tall images
		// lose more at the top and bottom.
		double rFull = width / 2 * 95 / 100;
		double x0 = width / 2;
		double y0 = height / 2;

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double r = Math.sqrt(Math.pow(x0 - x, 2) + Math.pow(y0 - y, 2));
				int idx = y * width + x;

				if (r > rFull) {
					int color = pixels[idx];

					int red = Color.red(color);
					int green = Color.green(color);
					int blue = Color.blue(color);

					double d = Math.abs(computeVignetteFalloff(rFull, r, falloffPixels));

					// Compound assignment truncates, so 100 - 0.75 gives 99; Color.rgb then writes
					// full alpha.
					red -= d;
					green -= d;
					blue -= d;

					green = Math.min(255, Math.max(0, green));
					red = Math.min(255, Math.max(0, red));
					blue = Math.min(255, Math.max(0, blue));

					color = Color.rgb(red, green, blue);

					pixels[idx] = color;
				}
			}
		}

		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
	
	private static double computeVignetteFalloff(double rFull, double r,
			double falloffPixels) {
		return (1 -Math.pow((r - rFull) / (falloffPixels),2));
	}

	public static void drawScaledBitmap(Canvas canvas, Context context, Bitmap bitmap,  int width,
			int height, float alpha) {
		Paint paint = new Paint();
		// alpha runs 0..1; 0.33 gives (int) 84.15 = 84.
		paint.setAlpha((int)(alpha*255));

		Matrix matrix = new Matrix();
		
		float scaleX = ((float)width)/((float)bitmap.getWidth()); 
		float scaleY = ((float)height)/((float)bitmap.getHeight());
		matrix.postScale(scaleX,scaleY);

		canvas.drawBitmap(bitmap, matrix, paint);
	}
	
	public static void drawBitmapFromPath(Canvas canvas, Context context, String path, int width, int height, float alpha) {
		Bitmap backgroundBitmap= BitmapHelper.loadBitmapWithRetries(path, 1, 3);
		drawScaledBitmap(canvas, context, backgroundBitmap, width, height, alpha);
	}
	
	public static void drawResource(Canvas canvas, Context context, int resId, int width, int height) {
		drawResourceWithAlpha(canvas, context, resId, width, height, 1f);
	}
	
	public static void drawResourceWithAlpha(Canvas canvas, Context context, int resId, int width, int height, float alpha) {
		Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		drawScaledBitmap(canvas, context, backgroundBitmap, width, height, alpha);
	}

	
	/**
	 * Builds the saturation matrix, multiplies every entry of the R, G and B rows by 1 + contrast,
	 * adds 255 * brightness to their offsets, and leaves the alpha row as it is.
	 */
	public static float[] createAdjustedColorMatrix(float saturation,
			float contrast, float brightness) {
		ColorMatrix viewCM = new ColorMatrix();
		viewCM.setSaturation(saturation);
		float[] matrix = viewCM.getArray();
		float ic = contrast + 1;

		float transB = 255 * brightness;

		viewCM.set(new float[] { ic * matrix[0], ic * matrix[1],
				ic * matrix[2], ic * matrix[3], ic * matrix[4] + transB,
				ic * matrix[5], ic * matrix[6], ic * matrix[7],
				ic * matrix[8], ic * matrix[9] + transB, ic * matrix[10],
				ic * matrix[11], ic * matrix[12],ic * matrix[13],
				ic * matrix[14] + transB, matrix[15], matrix[16],
				matrix[17], matrix[18], matrix[19] });
		return viewCM.getArray();
	}
}
