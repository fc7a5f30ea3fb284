package com.ixneren.common.android.textrendering;

import com.ixneren.common.Proguard;

/**
 * What a text image shows and how: the text, its font, colours, stroke, alignment and speech
 * bubble. Stored as JSON (Gson) in the image's extra properties.
 */
public class TextSpec implements Proguard.Keep {
	private String text;
	private String hint;
	private String fontName;
	private FontModifier fontModifier = FontModifier.REGULAR;
	private int textColor;
	private int strokeColor;
	private float relativeStrokeWidth;
	private int padding;
	/** 0 left, 1 centre, 2 right. */
	private int textAlign;
	/** 0 means no bubble. */
	private int bubbleId;
	private int bubbleColor;
	private int bubbleStrokeColor;
	private float bubbleWidthFactor = 1f;
	private boolean bubbleMirror;

	public TextSpec() {
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public FontModifier getFontModifier() {
		return fontModifier;
	}

	public void setFontModifier(FontModifier fontModifier) {
		this.fontModifier = fontModifier;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public float getRelativeStrokeWidth() {
		return relativeStrokeWidth;
	}

	public void setRelativeStrokeWidth(float relativeStrokeWidth) {
		this.relativeStrokeWidth = relativeStrokeWidth;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public int getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(int textAlign) {
		this.textAlign = textAlign;
	}

	public int getBubbleId() {
		return bubbleId;
	}

	public void setBubbleId(int bubbleId) {
		this.bubbleId = bubbleId;
	}

	public int getBubbleColor() {
		return bubbleColor;
	}

	public void setBubbleColor(int bubbleColor) {
		this.bubbleColor = bubbleColor;
	}

	public int getBubbleStrokeColor() {
		return bubbleStrokeColor;
	}

	public float getBubbleWidthFactor() {
		return bubbleWidthFactor;
	}

	public boolean isBubbleMirror() {
		return bubbleMirror;
	}
}
