/*
 * Maps each FilterName constant to a fresh instance of its image filter class. Each constant also
 * carries an icon resource id and a label resource id, so one enum drives both filter creation and
 * any display of the filter choices. Every call to createFilter builds a new object, so separate
 * callers never receive the same filter instance from the factory.
 */
package com.ixneren.imagefilters;

import com.ixneren.imagefilters.filters.AndyImageFilter;
import com.ixneren.imagefilters.filters.BinaryImageFilter;
import com.ixneren.imagefilters.filters.BlackAndWhite1ImageFilter;
import com.ixneren.imagefilters.filters.BlackAndWhiteImageFilter;
import com.ixneren.imagefilters.filters.BloomImageFilter;
import com.ixneren.imagefilters.filters.BluishImageFilter;
import com.ixneren.imagefilters.filters.ChampaignImageFilter;
import com.ixneren.imagefilters.filters.CoolImageFilter;
import com.ixneren.imagefilters.filters.DarkyImageFilter;
import com.ixneren.imagefilters.filters.FreshImageFilter;
import com.ixneren.imagefilters.filters.GrinishImageFilter;
import com.ixneren.imagefilters.filters.LoFiImageFilter;
import com.ixneren.imagefilters.filters.LomoImageFilter;
import com.ixneren.imagefilters.filters.NegativeImageFilter;
import com.ixneren.imagefilters.filters.NoneImageFilter;
import com.ixneren.imagefilters.filters.PinholeImageFilter;
import com.ixneren.imagefilters.filters.RGBImageFilter;
import com.ixneren.imagefilters.filters.RainbowImageFilter;
import com.ixneren.imagefilters.filters.ReddishImageFilter;
import com.ixneren.imagefilters.filters.SepiaImageFilter;
import com.ixneren.imagefilters.filters.ShadowImageFilter;
import com.ixneren.imagefilters.filters.SoftImageFilter;
import com.ixneren.imagefilters.filters.TvProImageFilter;
import com.ixneren.imagefilters.filters.VintageImageFilter;
import com.ixneren.imagefilters.filters.WornImageFilter;
import com.ixneren.imagefilters.filters.YolkImageFilter;

public class ImageFilterFactory {

    public static ImageFilter createFilter(FilterName filterName) {
        // Each of the 26 constants has its own case, so the NONE default only applies to a
        // constant added later without a matching case. A null filterName throws
        // NullPointerException at the switch itself.
        switch (filterName) {
            case ANDY: return new AndyImageFilter();
            case B_W: return new BlackAndWhiteImageFilter();
            case B_W_1: return new BlackAndWhite1ImageFilter();
            case BINARY: return new BinaryImageFilter();
            case BLOOM: return new BloomImageFilter();
            case BLUISH: return new BluishImageFilter();
            case CHAMPAIGN: return new ChampaignImageFilter();
            case COOL: return new CoolImageFilter();
            case DARKY: return new DarkyImageFilter();
            case FRESH: return new FreshImageFilter();
            case GRINNISH: return new GrinishImageFilter();
            case LOFI: return new LoFiImageFilter();
            case LOMO: return new LomoImageFilter();
            case NEGATIVE: return new NegativeImageFilter();
            case NONE: return new NoneImageFilter();
            case PINHOLE: return new PinholeImageFilter();
            case RAINBOW: return new RainbowImageFilter();
            case REDDISH: return new ReddishImageFilter();
            case RGB: return new RGBImageFilter();
            case SEPIA: return new SepiaImageFilter();
            case SHADOW: return new ShadowImageFilter();
            case SOFT: return new SoftImageFilter();
            case TV_PRO: return new TvProImageFilter();
            case VINTAGE: return new VintageImageFilter();
            case WORN: return new WornImageFilter();
            case YOLK: return new YolkImageFilter();
            default: return new NoneImageFilter();
        }
    }

    /**
     * values() and ordinal() follow this declaration order, not the alphabetical order of the
     * switch above. Moving, inserting or removing a constant therefore changes any position
     * derived from them, while name() and the resource ids stay unchanged.
     */
    public enum FilterName {
        /**
         * Its icon and label ids match those of the NONE entry in the video filter list.
         */
        NONE(R.drawable.o, R.string.imagefilters_o),
        REDDISH(R.drawable.r, R.string.imagefilters_r),
        B_W(R.drawable.c, R.string.e),
        SHADOW(R.drawable.u, R.string.imagefilters_u),

        YOLK(R.drawable.z, R.string.z),
        WORN(R.drawable.y, R.string.y),
        BLUISH(R.drawable.e, R.string.imagefilters_d),
        PINHOLE(R.drawable.p, R.string.p),

        COOL(R.drawable.h, R.string.imagefilters_g),
        LOFI(R.drawable.l, R.string.imagefilters_l),
        SEPIA(R.drawable.t, R.string.imagefilters_t),
        DARKY(R.drawable.i, R.string.imagefilters_h),

        TV_PRO(R.drawable.w, R.string.w),
        GRINNISH(R.drawable.k, R.string.imagefilters_k),
        VINTAGE(R.drawable.x, R.string.imagefilters_x),
        LOMO(R.drawable.m, R.string.imagefilters_m),

        ANDY(R.drawable.a, R.string.imagefilters_a),
        RAINBOW(R.drawable.q, R.string.q),
        B_W_1(R.drawable.f, R.string.j),
        RGB(R.drawable.s, R.string.imagefilters_s),

        SOFT(R.drawable.v, R.string.v),
        BINARY(R.drawable.b, R.string.imagefilters_b),
        NEGATIVE(R.drawable.n, R.string.imagefilters_n),
        BLOOM(R.drawable.d, R.string.imagefilters_c),

        FRESH(R.drawable.j, R.string.imagefilters_i),
        /**
         * The GOLD video filter also uses this icon id and label id.
         */
        CHAMPAIGN(R.drawable.g, R.string.imagefilters_f)
        ;

        /**
         * Each constant's resource ids are set in its constructor and never change afterward; the
         * getters below expose them.
         */
        private int iconResId;
        private int labelResId;

        FilterName(int iconResId, int labelResId) {
            this.iconResId = iconResId;
            this.labelResId = labelResId;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getLabelResId() {
            return labelResId;
        }
    }
}
