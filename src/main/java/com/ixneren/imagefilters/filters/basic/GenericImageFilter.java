/*
 * Runs a chain of optional image effects described by one GenericFilterParams: a
 * saturation/contrast/brightness color matrix, a second color matrix, a radial vignette and a
 * bitmap overlay, each gated by its own enabled flag. buildBundle stores the params under key "e"
 * and apply reads them back from that same key, so bundles passed to apply must come from
 * buildBundle. The color and vignette stages are handed inputBitmap, while the overlay is drawn on
 * the canvas of the FilteredBitmap that apply returns.
 */
package com.ixneren.imagefilters.filters.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.ImageFilterUtil;

public class GenericImageFilter implements ImageFilter {

	public static Bundle buildBundle(GenericFilterParams p) {
		Bundle params = new Bundle();

		params.putParcelable("e", p);

		return params;
	}

	@Override
	public FilteredBitmap apply(Context context, Bitmap inputBitmap, Bundle params) throws ImageFilterException {

		// Bundle.getParcelable returns null when key "e" is absent, and the first flag check below
		// would then throw NullPointerException.
		GenericFilterParams filterParams = (GenericFilterParams) params.getParcelable("e");

		ColorMatrixImageFilter colorMatrixImageFilter = new ColorMatrixImageFilter();

		FilteredBitmap fb = FilteredBitmap.fromBitmap(inputBitmap);
		// Stages run in a fixed order: adjusted matrix, secondary matrix, vignette, then overlay
		// last.
		if (filterParams.colorSettingsEnabled) {
			float[] colorMatrix = ImageFilterUtil.createAdjustedColorMatrix(filterParams.saturation, filterParams.contrast, filterParams.brightness);
			colorMatrixImageFilter.apply(context, inputBitmap, ColorMatrixImageFilter.buildParams(colorMatrix));
		}
		if (filterParams.secondaryMatrixEnabled) {
			colorMatrixImageFilter.apply(context, inputBitmap, ColorMatrixImageFilter.buildParams(filterParams.secondaryMatrix));
		}

		if (filterParams.vignetteEnabled) {
			(new RadialGradientVignetteImageFilter()).apply(context, inputBitmap, RadialGradientVignetteImageFilter.buildBundle(filterParams.vignetteRadius, 
					filterParams.vignetteColors, filterParams.vignettePositions));
		}

		if (filterParams.overlayEnabled) {
			// The overlay is given the input bitmap's width and height as its target size, and
			// overlayAlpha as its opacity.
			ImageFilterUtil.drawBitmapFromPath(fb.getCanvas(), context, filterParams.overlayBitmapUri, inputBitmap.getWidth(), inputBitmap.getHeight(), filterParams.overlayAlpha);
		}

		return fb;
	}
	
}
