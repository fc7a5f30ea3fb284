/*
 * Holds a crop's state for Gson serialization: the outline as a path string, plus image centre,
 * scale and rotation under short JSON names. getGeneralPath parses the path string on first use
 * and caches the result in a transient field. createRectPath produces a rectangle outline for
 * given pixel dimensions. update changes the image placement but never the outline.
 */
package com.ixneren.common.android.media.model;

import com.google.gson.annotations.SerializedName;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.GeneralPath;

public class Crop implements Proguard.Keep {
	@SerializedName("path")
	private String serializedPath;

	@SerializedName("cx")
	private float imageCenterX;

	@SerializedName("cy")
	private float imageCenterY;
	
	@SerializedName("scale")
	private float imageScale;

	@SerializedName("rotate")
	private float imageRotate;
	
	/**
	 * Transient, so Gson neither writes nor reads it. serializedPath has no setter, so once parsed
	 * the cache stays in step with it.
	 */
	private transient GeneralPath generalPath;

	public Crop() {
	}
	
	/**
	 * Builds a rectangle one unit wide centred on the origin, with height scaled to the aspect
	 * ratio. E.g. 200 x 100 gives y = 0.25 and "M -0.5 -0.25 L 0.5 -0.25 L 0.5 0.25 L -0.5 0.25
	 * Z".
	 */
	public static String createRectPath(int width, int height) {
		float x = 0.5f;
		float y = x / width * height;
		
		return "M " + "-" + x + " -" + y + " L " + x + " -" + y + " L " + x + " " + y + " L " + "-" + x + " " + y + " Z"; 
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) return false;
		Crop crop = (Crop) o;
		// Compares the path text and the four numbers exactly; the cached parsed path takes no
		// part.
		return (serializedPath == null ? crop.serializedPath == null : serializedPath.equals(crop.serializedPath)) &&
				imageCenterX == crop.imageCenterX &&
				imageCenterY == crop.imageCenterY &&
				imageScale == crop.imageScale &&
				imageRotate == crop.imageRotate;
	}

	public GeneralPath getGeneralPath() {
		// A crop without a path yields null and nothing is cached.
		if (this.serializedPath == null) {
			return null;
		}
		if (generalPath != null) {
			return generalPath;
		}
		this.generalPath = GeneralPath.parse(serializedPath);
		return this.generalPath;
	}

	public float getImageCenterX() {
		return imageCenterX;
	}

	public float getImageCenterY() {
		return imageCenterY;
	}

	public float getImageRotate() {
		return imageRotate;
	}

	public float getImageScale() {
		return imageScale;
	}

	public String getSerializedPath() {
		return serializedPath;
	}

	@Override
	public String toString() {
		return this.serializedPath + "; " + this.imageCenterX + "," + this.imageCenterY + " " + this.imageScale + " " + this.imageRotate;
	}

	public void update(float centerX, float centerY, float scale, float rotate) {
		this.imageCenterX = centerX;
		this.imageCenterY = centerY;
		this.imageScale = scale;
		this.imageRotate = rotate;
	}

	public Crop(String serializedPath, float imageCenterX, float imageCenterY, float imageScale, float imageRotate) {
		this.serializedPath = serializedPath;
		this.imageCenterX = imageCenterX;
		this.imageCenterY = imageCenterY;
		this.imageScale = imageScale;
		this.imageRotate = imageRotate;
	}

	@Override
	public Crop clone() {
		return new Crop(serializedPath, imageCenterX, imageCenterY, imageScale, imageRotate);
	}


}
