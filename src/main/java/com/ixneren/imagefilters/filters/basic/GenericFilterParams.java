/*
 * Holds the settings of a generic filter in four groups: color, secondary matrix, vignette and
 * overlay. Each group is switched on by its own boolean, and the whole set can be carried across a
 * Parcel. Fields are public and are set directly after the no-argument constructor. The Parcel
 * constructor reads them back in exactly the order writeToParcel writes them.
 */
package com.ixneren.imagefilters.filters.basic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Parameters for image filtering
 *
 * to use, initialize with new GenericFilterParams(), and fill in values to filter by.
 */
public class GenericFilterParams  implements Parcelable {
	public boolean colorSettingsEnabled = false;
	public float saturation = 1;
	public float contrast = 0;
	public float brightness = 0;

	public boolean secondaryMatrixEnabled = false;
	/** a second matrix to apply the image by */
	public float[] secondaryMatrix;

	public boolean vignetteEnabled = false;
	/**
	 * The vignette fields have no defaults: the radius starts at 0 and both arrays start at null
	 * until set.
	 */
	public float vignetteRadius;
	public float[] vignettePositions;
	public int[] vignetteColors;

	public boolean overlayEnabled = false;
	public float overlayAlpha = 1;
	public String overlayBitmapUri;

	public GenericFilterParams() {}

	@Override
	public String toString() {
		return String.format("GenericFilterParams \n" +
						"[isColorSettingsEnabled=%s, saturation=%s, contrast=%s, brightness=%s, \n" +
						"isSecondaryMatrixEnabled=%s, secondaryMatrix=%s, \n" +
						"isVignetteEnabled=%s, vignetteRadius=%s, vignettePositions=%s, vignetteColors=%s, \n"+
						"isOverlayEnabled=%s, overlayAlpha=%s, overlayBitmapUri=%s]",
				colorSettingsEnabled, saturation, contrast, brightness,

				secondaryMatrixEnabled, Arrays.toString(secondaryMatrix),

				vignetteEnabled, vignetteRadius, Arrays.toString(vignettePositions), Arrays.toString(vignetteColors),

				overlayEnabled, overlayAlpha, overlayBitmapUri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans go out as one byte each, 1 for true and 0 for false.
		dest.writeByte((byte) (colorSettingsEnabled ? 1 : 0));
		dest.writeFloat(saturation);
		dest.writeFloat(contrast);
		dest.writeFloat(brightness);

		dest.writeByte((byte) (secondaryMatrixEnabled ? 1 : 0));
		// writeFloatArray, writeIntArray and writeString accept null, and the matching create and
		// read calls give null back. Unset arrays and a missing URI therefore survive the round
		// trip.
		dest.writeFloatArray(secondaryMatrix);

		dest.writeByte((byte) (vignetteEnabled ? 1 : 0));
		dest.writeFloat(vignetteRadius);
		dest.writeFloatArray(vignettePositions);
		dest.writeIntArray(vignetteColors);

		dest.writeByte((byte) (overlayEnabled ? 1 : 0));
		dest.writeFloat(overlayAlpha);
		dest.writeString(overlayBitmapUri);
	}

	public static final Creator<GenericFilterParams> CREATOR = new Creator<GenericFilterParams>() {
		@Override
		public GenericFilterParams createFromParcel(Parcel source) {
			return new GenericFilterParams(source);
		}

		@Override
		public GenericFilterParams[] newArray(int size) {
			return new GenericFilterParams[size];
		}
	};

	/**
	 * Must read fields in the same order and with the same types as writeToParcel; any byte other
	 * than 0 reads back as true.
	 */
	public GenericFilterParams(Parcel parcel) {
		colorSettingsEnabled = parcel.readByte() != 0;
		saturation = parcel.readFloat();
		contrast = parcel.readFloat();
		brightness = parcel.readFloat();

		secondaryMatrixEnabled = parcel.readByte() != 0;
		secondaryMatrix = parcel.createFloatArray();

		vignetteEnabled = parcel.readByte() != 0;
		vignetteRadius = parcel.readFloat();
		vignettePositions = parcel.createFloatArray();
		vignetteColors = parcel.createIntArray();

		overlayEnabled = parcel.readByte() != 0;
		overlayAlpha = parcel.readFloat();
		overlayBitmapUri = parcel.readString();
	}
}
