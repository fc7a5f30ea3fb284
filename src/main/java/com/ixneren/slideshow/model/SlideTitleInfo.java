/*
 * Holds a slide title's text and style, keeping the style as its enum constant name, which
 * getStyle turns back into the constant and clone copies into a new instance.
 */
package com.ixneren.slideshow.model;

import com.ixneren.common.Proguard;
import com.ixneren.slideshow.title.SlideTitleStyle;

public class SlideTitleInfo implements Proguard.Keep {
	private String text;
	/**
	 * Stays SIMPLE_CENTER unless a style is passed in.
	 */
	private String styleId = SlideTitleStyle.SIMPLE_CENTER.name();

	public SlideTitleInfo() {
	}

	public SlideTitleInfo(String text, SlideTitleStyle style) {
		this.text = text;
		styleId = style.name();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public SlideTitleStyle getStyle() {
		// valueOf throws IllegalArgumentException if styleId matches no constant.
		return SlideTitleStyle.valueOf(styleId);
	}

	public void setStyle(SlideTitleStyle style) {
		styleId = style.name();
	}
	
	@Override
	public SlideTitleInfo clone() {
		return new SlideTitleInfo(text, getStyle());
	}
}
