package com.ixneren.photosuite.games;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

public class PaletteHelper {
    /**
     * Returns {background, text}, taken from one swatch.
     */
    public static int[] getPaletteColors(Bitmap bitmap) {
        int bgColor;
        int textColor;

        Palette p = new Palette.Builder(bitmap).generate();

        Palette.Swatch dominantColor = p.h();
        int maxPopulation = 0;
        // Keeps the swatch with the largest d(); ties keep the earlier one. If no d() exceeds 0,
        // the swatch from h() stands.
        for (Palette.Swatch swatch : p.getSwatches()) {
            if (swatch.d() > maxPopulation) {
                maxPopulation = swatch.d();
                dominantColor = swatch;
            }
        }
        bgColor = dominantColor.e();
        textColor = dominantColor.b();

        return new int[]{bgColor, textColor};
    }
}
