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
