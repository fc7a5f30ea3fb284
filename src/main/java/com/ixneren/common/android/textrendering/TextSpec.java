/*
 * Holds the text, hint, font, colours, stroke, padding, alignment and bubble settings of a text
 * image as plain fields with accessors. The Parcelable side writes every field in one fixed order,
 * and CREATOR reads them back in that same order into a fresh instance. The field defaults apply
 * to new specs and, through the no-argument constructor, to keys missing from stored JSON.
 */
package com.ixneren.common.android.textrendering;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixneren.common.Proguard;

/**
 * What a text image shows and how: the text, its font, colours, stroke, alignment and speech
 * bubble. Stored as JSON (Gson) in the image's extra properties, and handed between screens as a
 * Parcelable.
 */
public class TextSpec implements Proguard.Keep, Parcelable {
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

	/**
	 * Gson calls this constructor when one exists, so keys absent from stored JSON keep the field
	 * defaults, such as REGULAR and a width factor of 1.
	 */
	public TextSpec() {
	}

	public static final Creator<TextSpec> CREATOR = new Creator<TextSpec>() {
		@Override
		public TextSpec createFromParcel(Parcel in) {
			// Reads in exactly the order writeToParcel writes. Adding, removing or reordering a
			// field must change both methods together, or every later value is read into the wrong
			// field.
			TextSpec spec = new TextSpec();
			spec.text = in.readString();
			spec.hint = in.readString();
			spec.fontName = in.readString();
			// The modifier travels as its constant name, so valueOf needs a constant with that
			// exact name and throws IllegalArgumentException otherwise.
			spec.fontModifier = FontModifier.valueOf(in.readString());
			spec.textColor = in.readInt();
			spec.strokeColor = in.readInt();
			spec.relativeStrokeWidth = in.readFloat();
			spec.padding = in.readInt();
			spec.textAlign = in.readInt();
			spec.bubbleId = in.readInt();
			spec.bubbleColor = in.readInt();
			spec.bubbleStrokeColor = in.readInt();
			spec.bubbleWidthFactor = in.readFloat();
			// Written as 1 or 0, and any non-zero int reads back as true.
			spec.bubbleMirror = in.readInt() != 0;
			return spec;
		}

		@Override
		public TextSpec[] newArray(int size) {
			return new TextSpec[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(text);
		out.writeString(hint);
		out.writeString(fontName);
		// name() needs a non-null modifier; the field starts as REGULAR.
		out.writeString(fontModifier.name());
		out.writeInt(textColor);
		out.writeInt(strokeColor);
		out.writeFloat(relativeStrokeWidth);
		out.writeInt(padding);
		out.writeInt(textAlign);
		out.writeInt(bubbleId);
		out.writeInt(bubbleColor);
		out.writeInt(bubbleStrokeColor);
		out.writeFloat(bubbleWidthFactor);
		out.writeInt(bubbleMirror ? 1 : 0);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no flags are returned.
		return 0;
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

	/**
	 * Takes the 0, 1 or 2 codes noted on the field; other values are stored without a check.
	 */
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
		// Starts at 1 and has no setter here, so only a parcel or stored JSON changes it.
		return bubbleWidthFactor;
	}

	public boolean isBubbleMirror() {
		return bubbleMirror;
	}
}
