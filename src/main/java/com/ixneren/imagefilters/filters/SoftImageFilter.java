/*
 * Builds a soft, high-contrast look from a grayscale pass and a threshold pass over the input. The
 * input is then drawn at half opacity onto a copy, and a vignette running from transparent to
 * opaque black is applied to that copy. The copy is taken at the top, before either pass, so it
 * starts from the original pixels.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.ColorMatrixImageFilter;
import com.ixneren.imagefilters.filters.basic.GenericFilterParams;
import com.ixneren.imagefilters.filters.basic.GenericImageFilter;

public class SoftImageFilter implements ImageFilter {
    @Override
    public FilteredBitmap apply(Context context, Bitmap in, Bundle params) throws ImageFilterException {
        Bitmap b = in.copy(Bitmap.Config.ARGB_8888, true);

        float s = 0f;
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(s);
        float ar[] = cm.getArray();

        ColorMatrixImageFilter colorMatrixImageFilter = new ColorMatrixImageFilter();
        colorMatrixImageFilter.apply(context, in, ColorMatrixImageFilter.buildParams(ar));

        // Each color becomes 255 times itself plus alpha minus 32640. With alpha 255, a channel of
        // 128 gives 255 and 127 gives 0, so every channel splits at 128 into pure black or pure
        // white.
        float[] thresholdMatrix =
                {
                        255f, 0, 0, 1f, -32640f,
                        0, 255f, 0, 1f, -32640f,
                        0, 0, 255f, 1f, -32640f,
                        0, 0, 0, 1f, 0
                };

        colorMatrixImageFilter.apply(context, in, ColorMatrixImageFilter.buildParams(thresholdMatrix));

        FilteredBitmap fb =  FilteredBitmap.fromBitmap(b);
        Canvas c = fb.getCanvas();

        Paint p = new Paint();
        // 128 out of 255 lays the input over the copy at about half opacity.
        p.setAlpha(128);

        c.drawBitmap(in, 0, 0, p);

        GenericImageFilter genericIF = new GenericImageFilter();
        GenericFilterParams gfp = new GenericFilterParams();
        gfp.vignetteEnabled = true;
        gfp.vignetteRadius = 0.95f;
        gfp.vignetteColors = new int[] {0, 0xff000000};
        gfp.vignettePositions = new float[] {0, 1};

        genericIF.apply(context, b, GenericImageFilter.buildBundle(gfp));

        return fb;
    }
    

}
