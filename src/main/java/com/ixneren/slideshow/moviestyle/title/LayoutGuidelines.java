/*
 * Holds layout hints for a title: horizontal and vertical alignment, each with an offset, plus
 * width and height ratios and a line limit. By default it is centered with no offsets, ratios of
 * 0.9 and maxLines 0.
 */
package com.ixneren.slideshow.moviestyle.title;

import com.ixneren.common.android.TextHelper;

public class LayoutGuidelines {
    private TextHelper.HAlign hAlign = TextHelper.HAlign.CENTER;
    private float hOffset = 0f;
    private TextHelper.VAlign vAlign = TextHelper.VAlign.CENTER;
    private float vOffset = 0f;
    private float widthRatio = 0.9f;
    private int maxLines = 0;
    private float heightRatio = 0.9f;

    public LayoutGuidelines() {
    }

    public TextHelper.HAlign getHAlign() {
        return hAlign;
    }

    public float getHOffset() {
        return hOffset;
    }

    public TextHelper.VAlign getVAlign() {
        return vAlign;
    }

    public float getVOffset() {
        return vOffset;
    }

    public float getWidthRatio() {
        return widthRatio;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public float getHeightRatio() {
        return heightRatio;
    }

    /**
     * An alignment is always set together with its offset.
     */
    public void setHAlign(TextHelper.HAlign align, float offset) {
        hAlign = align;
        hOffset = offset;
    }

    public void setVAlign(TextHelper.VAlign align, float offset) {
        vAlign = align;
        vOffset = offset;
    }

    /**
     * Sets only the size limits; alignment keeps its centered, zero-offset defaults.
     */
    public LayoutGuidelines(float widthRatio, int maxLines, float heightRatio) {
        this.widthRatio = widthRatio;
        this.maxLines = maxLines;
        this.heightRatio = heightRatio;
    }
}
