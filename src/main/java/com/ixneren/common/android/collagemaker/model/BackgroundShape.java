/*
 * Describes a background shape by id, with a Path that is set after construction and stays null
 * until then.
 */
package com.ixneren.common.android.collagemaker.model;

import android.graphics.Path;

public class BackgroundShape {
	private String shapeId;
	private Path path = null;
	
	private float scale;

	public BackgroundShape(String shapeId, int probabilityWeight, float scale) {
		super();
		this.shapeId = shapeId;
		// Stored relative to the 512 reference width, so a scale of 256 becomes 0.5.
		this.scale = scale / Background.STARTDARD_UNITS_WIDTH;
	}

	public String getShapeId() {
		return shapeId;
	}

	public float getScale() {
		return scale;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}
	
}
