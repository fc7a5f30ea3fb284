/*
 * Turns a filter name into Android ColorMatrix colour transforms for video. applyFilter gives a
 * GlScriptVideoObject either one fixed matrix or, for COLORIZE and FLASH, a start matrix, the
 * identity as the end matrix and an interpolator. getFilterMatrix returns a single matrix for each
 * name in the same set. Each row of a ColorMatrix computes one output channel as a weighted sum of
 * R, G, B and A plus a constant on the 0 to 255 scale.
 */
package com.ixneren.common.android.video;

import android.graphics.ColorMatrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class VideoFilterFactory {

    public enum VideoFilter {
        NONE,
        B_W,
        COLORIZE,
        COOL,
        LOFI,
        FLASH,
        GOLD,
        BLUISH,
        GREENISH,
        REDDISH,
        NEGATIVE
    }

    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final Interpolator strongDecelerateInterpolator = new DecelerateInterpolator(3.0f);

    public static void applyFilter(GlScriptVideoObject gvo, String filterName) {
        //Make sure this list of filters doesn't fall out of sync with getFilterMatrix method
        if (filterName == null) {
            return;
        }

        // Enum valueOf throws IllegalArgumentException for any name that is not a constant, and
        // the match is case sensitive.
        VideoFilter videoFilter = VideoFilter.valueOf(filterName);
        switch (videoFilter) {
            case B_W:
                gvo.setColorMatrix(bwMatrix());
                break;
            case COLORIZE:
                // Passes black and white as the start matrix, the identity as the end matrix, and
                // a decelerating interpolator.
                gvo.setColorMatrixRangeWithInterpolator(bwMatrix(), identityMatrix(), decelerateInterpolator);
                break;
            case COOL:
                gvo.setColorMatrix(coolMatrix());
                break;
            case LOFI:
                gvo.setColorMatrix(lofiMatrix());
                break;
            case BLUISH:
                gvo.setColorMatrix(bluishMatrix());
                break;
            case GREENISH:
                gvo.setColorMatrix(greenishMatrix());
                break;
            case REDDISH:
                gvo.setColorMatrix(reddishMatrix());
                break;
            case FLASH:
                // The start matrix uses contrast factor 2.5 and adds 204 to each colour channel;
                // the interpolator is a DecelerateInterpolator with factor 3.
                gvo.setColorMatrixRangeWithInterpolator(flashMatrix(), identityMatrix(), strongDecelerateInterpolator);
                break;
            case GOLD:
                gvo.setColorMatrix(goldMatrix());
                break;
            case NEGATIVE:
                gvo.setColorMatrix(negativeMatrix());
                break;
            case NONE:
            default:
                break;

        }
    }

    //Make sure this list of filters doesn't fall out of sync with applyFilter method
    public static ColorMatrix getFilterMatrix(String filterName) {
        if (filterName == null) {
            return null;
        }

        VideoFilter videoFilter = VideoFilter.valueOf(filterName);
        switch (videoFilter) {
            case B_W:
                return bwMatrix();
            case COLORIZE:
                return bwMatrix();
            case COOL:
                return coolMatrix();
            case LOFI:
                return lofiMatrix();
            case BLUISH:
                return bluishMatrix();
            case GREENISH:
                return greenishMatrix();
            case REDDISH:
                return reddishMatrix();
            // FLASH gives a milder matrix here than the one applyFilter starts from: contrast
            // factor 2 with 127.5 added, instead of 2.5 with 204.
            case FLASH:
                return dimFlashMatrix();
            case GOLD:
                return goldMatrix();
            case NEGATIVE:
                return negativeMatrix();
            // NONE gets null here, the same as a null name.
            default:
                return null;

        }
    }

    private static ColorMatrix coolMatrix() {
        // Adds constants to each colour channel, most to blue, so pure black becomes (10, 10, 60).
        float[] m = {
                //R     G       B    A  Const
                1, 0, 0, 0, 10,  // R
                0, 1, 0, 0, 10,  // G
                0, 0, 1, 0, 60,  // B
                0, 0, 0, 1, 0   // A
        };

        return new ColorMatrix(m);
    }

    private static ColorMatrix lofiMatrix() {
        // Contrast factor 2.5, and a brightness of -0.7254902 × 255 ≈ -185 added to each colour
        // channel.
        return new ColorMatrix(buildSaturatedMatrix(.8f, 1.5f, -.7254902f));
    }

    private static ColorMatrix bluishMatrix() {
        float r = 1f;
        float m = 1.6f;
        float b = 1f;
        // Scales blue by 1.6 and adds 1.6, so a blue value of 100 becomes 161.6; red, green and
        // alpha pass through.
        float[] m2 = {
                //R     G       B    A  Const
                r, 0, 0, 0, 0,  // R
                0, r, 0, 0, 0,  // G
                0, 0, m, 0, m,  // B
                0, 0, 0, b, 0   // A
        };
        ColorMatrix cm2 = new ColorMatrix();
        cm2.set(m2);
        return cm2;
    }

    private static ColorMatrix greenishMatrix() {
        float r = 1f;
        float m = 1.6f;
        float b = 1f;
        // Same pattern as bluishMatrix, applied to the green row.
        float[] m2 = {
                //R     G       B    A  Const
                r, 0, 0, 0, 0,  // R
                0, m, 0, 0, m,  // G
                0, 0, b, 0, 0f,  // B
                0, 0, 0, b, 0   // A
        };
        ColorMatrix cm2 = new ColorMatrix();
        cm2.set(m2);

        return cm2;
    }

    private static ColorMatrix reddishMatrix() {
        float g = 1f;
        float m = 1.6f;
        float b = 1f;
        // Same pattern applied to the red row: red 100 becomes 161.6.
        float[] m2 = {
                //R     G       B    A  Const
                m, 0, 0, 0, m,  // R
                0, g, 0, 0, 0,  // G
                0, 0, g, 0, 0f,  // B
                0, 0, 0, b, 0   // A
        };
        ColorMatrix cm2 = new ColorMatrix();
        cm2.set(m2);

        return cm2;
    }

    private static ColorMatrix bwMatrix() {
        float r = .33f;
        float g = .34f;
        float b = .33f;
        // Every colour row gets the same weights, which sum to 1, so each output is the grey
        // level: pure red (255, 0, 0) becomes 84.15 on all three channels.
        float[] m = {
                //R G B A const
                r, g, b, 0, 0f,  // R
                r, g, b, 0, 0,  // G
                r, g, b, 0, 0f,  // B
                0, 0, 0, 1, 0   // A
        };

        return new ColorMatrix(m);
    }

    private static ColorMatrix goldMatrix() {
        float f = 30f;
        float g = 10f;
        float b = 0f;
        float l = -60f;
        // Adds 30 to red and 10 to green, subtracts 60 from blue, and leaves alpha alone.
        float[] m2 = {
                //R     G       B    A  Const
                1, 0, 0, 0, f,  // R
                0, 1, 0, 0, g,  // G
                0, 0, 1, 0, l,  // B
                0, 0, 0, 1, b   // A
        };
        ColorMatrix cm2 = new ColorMatrix();
        cm2.set(m2);

        return cm2;
    }

    private static ColorMatrix negativeMatrix() {
        // Each colour channel becomes 255 minus itself, so 200 becomes 55; alpha is untouched.
        float[] negativeMat = {
                -1, 0, 0, 0, 255, /* red */
                0, -1, 0, 0, 255, /* green */
                0, 0, -1, 0, 255, /* blue */
                0, 0, 0, 1, 0   /* alpha */};


        return new ColorMatrix(negativeMat);
    }

    private static ColorMatrix flashMatrix() {
        return new ColorMatrix(buildSaturatedMatrix(.9f, 1.5f, .8f));
    }

    /**
     * setSaturation fills the three colour rows with blended weights, which give the identity at 1
     * and grey at 0. Each of those rows, constant included, is then multiplied by contrast + 1,
     * and brightness × 255 is added to the constant. The alpha row is copied as it is. For
     * saturation 1, contrast 1 and brightness 0.5, a red input of 100 gives 100 × 2 + 127.5 =
     * 327.5.
     */
    private static float[] buildSaturatedMatrix(float saturation, float contrast, float brightness) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);


        float[] m = matrix.getArray();
        float c = contrast + 1f;
        float t = brightness * 255f;
        float[] cm2 = {
                //R     G       B    A  const
                m[0] * c, m[1] * c, m[2] * c, m[3] * c, m[4] * c + t,  // R
                m[5] * c, m[6] * c, m[7] * c, m[8] * c, m[9] * c + t,  // G
                m[10] * c, m[11] * c, m[12] * c, m[13] * c, m[14] * c + t,  // B
                m[15], m[16],
                m[17],
                m[18],
                m[19]
        };
        matrix.set(cm2);
        return matrix.getArray();
    }

    private static ColorMatrix dimFlashMatrix() {

        // Saturation 0.5, contrast factor 2, and 127.5 added to each colour channel.
        return new ColorMatrix(buildSaturatedMatrix(.5f, 1, .5f));
    }

    private static ColorMatrix identityMatrix() {
        return new ColorMatrix();
    }

}
