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

        Palette.Swatch dominantColor = p.getDominantSwatch();
        if (dominantColor == null) {
            // No swatch survived filtering: use the opaque top-left pixel as the swatch.
            dominantColor = new Palette.Swatch(bitmap.getPixel(0, 0) | 0xFF000000, 1);
        }
        int maxPopulation = 0;
        // Keeps the swatch with the largest population; ties keep the earlier one. If no
        // population exceeds 0, the dominant swatch stands.
        for (Palette.Swatch swatch : p.getSwatches()) {
            if (swatch.getPopulation() > maxPopulation) {
                maxPopulation = swatch.getPopulation();
                dominantColor = swatch;
            }
        }
        bgColor = dominantColor.getRgb();
        textColor = dominantColor.getBodyTextColor();

        return new int[]{bgColor, textColor};
    }
}
