/*
 * Extends ImageAreaOfInterest with a free-form extras string that takes part in equality and
 * hashing. toRelative turns a list of areas in absolute units into fractions of a given width and
 * height, keeping each area's extras.
 */
package com.ixneren.common.android.media.model;

import java.util.ArrayList;
import java.util.List;

public class ImageAreaOfInterest2 extends ImageAreaOfInterest {

	public ImageAreaOfInterest2(float left, float top, float right, float bottom, String extras) {
		super(left, top, right, bottom);
		this.extras = extras;
	}

	private String extras;
	
	public static final String EXTRA_IS_SMILING_PROBABILITY = "sp";
	public static final String EXTRA_IS_RIGHT_EYE_OPEN_PROBABILITY = "rep";
	public static final String EXTRA_IS_LEFT_EYE_OPEN_PROBABILITY = "lep";

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}
	
	/**
	 * Builds a new list and leaves the input untouched; an empty input gives an empty list.
	 * Example: left 200 with width 800 becomes 0.25, top 150 with height 600 becomes 0.25.
	 */
	public static List<ImageAreaOfInterest2> toRelative(List<ImageAreaOfInterest2> absoluteAois, int width, int height) {
		
		List<ImageAreaOfInterest2> relativeAois = new ArrayList<ImageAreaOfInterest2>(absoluteAois.size());
		
		for(ImageAreaOfInterest2 absoluteAoi : absoluteAois) {
			float left = absoluteAoi.getLeft() / width;
			float top = absoluteAoi.getTop() / height;
			float right = absoluteAoi.getRight() / width;
			float bottom = absoluteAoi.getBottom() / height;
			
			// Passes the same extras string on, so the relative area carries the absolute one's
			// extras.
			ImageAreaOfInterest2 relativeAoi = new ImageAreaOfInterest2(left, top, right, bottom, absoluteAoi.extras); 
			relativeAois.add(relativeAoi);
		}
		
		return relativeAois;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// The parent comparison runs first; extras are compared only when it passes.
		if (!super.equals(o)) return false;

		ImageAreaOfInterest2 that = (ImageAreaOfInterest2) o;

		return !(extras != null ? !extras.equals(that.extras) : that.extras != null);

	}

	@Override
	public int hashCode() {
		// Starts from the parent's hash so areas equal under equals hash alike.
		int result = super.hashCode();
		result = 31 * result + (extras != null ? extras.hashCode() : 0);
		return result;
	}
}
