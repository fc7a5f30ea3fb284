/*
 * Holds the four float edges of a rectangle, returns them singly or as a RectF, and compares and
 * hashes by those four values.
 */
package com.ixneren.common.android.media.model;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * A rectangle of interest in an image, such as a face. Compared by value; Java-serialised by
 * FaceDatabase and Gson-serialised as part of Image.
 */
public class ImageAreaOfInterest implements Serializable {
	/**
	 * Kept fixed so that Java-serialised copies stay readable as long as this value is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private float left;
	private float top;
	private float right;
	private float bottom;

	public ImageAreaOfInterest(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public float getRight() {
		return right;
	}

	public float getBottom() {
		return bottom;
	}

	public RectF toRectF() {
		return new RectF(left, top, right, bottom);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ImageAreaOfInterest that = (ImageAreaOfInterest) o;
		// Uses Float.compare rather than ==, so NaN equals NaN and 0.0 differs from -0.0, which
		// matches the floatToIntBits hash below.
		return Float.compare(that.left, left) == 0 && Float.compare(that.top, top) == 0
				&& Float.compare(that.right, right) == 0 && Float.compare(that.bottom, bottom) == 0;
	}

	@Override
	public int hashCode() {
		// Combines the edges' bit patterns with the usual multiplier of 31, so equal areas give
		// equal hashes.
		int result = Float.floatToIntBits(left);
		result = 31 * result + Float.floatToIntBits(top);
		result = 31 * result + Float.floatToIntBits(right);
		result = 31 * result + Float.floatToIntBits(bottom);
		return result;
	}
}
