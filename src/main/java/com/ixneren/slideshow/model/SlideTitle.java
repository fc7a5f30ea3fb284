/*
 * Holds a slide title's text, style id, color and optional font, storing the font modifier as its
 * stable id string and turning it back into a FontModifier only when read. Equality compares all
 * five fields, with null-tolerant checks only for font name and modifier id; clone copies the same
 * five fields into a new instance.
 */
package com.ixneren.slideshow.model;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.textrendering.FontModifier;

public class SlideTitle implements Proguard.Keep {
    private int color;
    /**
     * Titles start with the regular modifier's id, so getFontModifier has a value before setFont
     * is ever called.
     */
    private String fontModifierId = FontModifier.REGULAR.getStableId();
    private String fontName;
    private String styleId;
    private String text;

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (!(obj instanceof SlideTitle)) {
            return false;
        }
        SlideTitle slideTitle = (SlideTitle) obj;
        // Text and style id are dereferenced directly, so this title's text and style id must be
        // non-null or a NullPointerException is thrown.
        if (!this.text.equals(slideTitle.text) || !this.styleId.equals(slideTitle.styleId) || this.color != slideTitle.color) {
            return false;
        }
        String fontName = this.fontName;
        if (fontName == null) {
            if (slideTitle.fontName != null) {
                return false;
            }
        } else if (!fontName.equals(slideTitle.fontName)) {
            return false;
        }
        String fontModifierId = this.fontModifierId;
        if (fontModifierId == null) {
            return slideTitle.fontModifierId == null;
        }
        return fontModifierId.equals(slideTitle.fontModifierId);
    }

    public int getColor() {
        return this.color;
    }

    public FontModifier getFontModifier() {
        return FontModifier.fromStableId(this.fontModifierId);
    }

    public String getFontName() {
        return this.fontName;
    }

    public String getStyleId() {
        return this.styleId;
    }

    public String getText() {
        return this.text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFont(String fontName, FontModifier fontModifier) {
        this.fontName = fontName;
        // A null modifier stores a null id, and equals then treats two null ids as equal.
        this.fontModifierId = fontModifier != null ? fontModifier.getStableId() : null;
    }

    public void setStyleId(String styleId) {
        this.styleId = styleId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public SlideTitle(String text, String styleId) {
        this.text = text;
        this.styleId = styleId;
    }

    @Override
    public SlideTitle clone() {
        SlideTitle slideTitle = new SlideTitle(this.text, getStyleId());
        slideTitle.setColor(this.color);
        slideTitle.fontName = this.fontName;
        // Strings are immutable, so sharing these references keeps the clone independent of later
        // setter calls on the source.
        slideTitle.fontModifierId = this.fontModifierId;
        return slideTitle;
    }

    /**
     * Leaves text and style id null, with only the modifier id defaulted.
     */
    private SlideTitle() {
    }
}
