/*
 * Holds a collage background: a shape id, a frame id, and a fill given by a color, a texture id or
 * an image. The setters keep the fill choices apart: setColor clears both texture and image,
 * setTexture clears the image, and setImage clears the texture. The color is kept in the last two
 * cases.
 */
package com.ixneren.common.android.collagemaker.model;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.media.model.Image;

public class Background implements Proguard.Keep{
	/**
	 * Reference width that collage coordinates are given in; Hole and BackgroundShape divide by it
	 * to get width-relative values.
	 */
	public static final int STARTDARD_UNITS_WIDTH = 512;
	private String shapeId;
	private int color;
	private String textureId;
	private String frameId;
	private Image image;
	
	public Background() {
		shapeId = "rect0";
		color = 0xFFC0C0C0;
		textureId = null;
		image = null;
	}
	
	@Override
	public boolean equals(Object other) {
		// The fields are compared one by one, and two nulls count as equal for frame, image and
		// texture.
		if (other == null) {
			return false;
		}
		
		Background otherBg = (Background)other;
		if (!shapeId.equals(otherBg.shapeId)) {
			return false;
		}
		
		if (!(color == otherBg.color)) {
			return false;
		}
		
		if (!(frameId == null && otherBg.frameId == null || frameId != null && frameId.equals(otherBg.frameId))) {
			return false;
		}
		
		if (!(image == null && otherBg.image == null || image != null && image.equals(otherBg.image))) {
			return false;
		}
		
		if (!(textureId == null && otherBg.textureId == null || textureId != null && textureId.equals(otherBg.textureId))) {
			return false;
		}
		
		return true;
	}
	
	public int getColor() {
		return color;
	}
	

	public String getFrameId() {
		return frameId;
	}
	
	public Image getImage() {
		return image;
	}

	public String getShapeId() {
		return shapeId;
	}

	public String getTextureId() {
		return textureId;
	}

	public void setColor(int color) {
		this.color = color;
		this.textureId = null;
		this.image = null;
	}
	
	
	public void setFrameId(String frameId) {
		this.frameId = frameId;
	}

	public void setImage(Image image) {
		this.image = image;
		this.textureId = null;
	}
	
	public void setShapeId(String shapeId) {
		this.shapeId = shapeId;
	}

	public void setTexture(String textureId) {
		this.textureId = textureId;
		this.image = null;
	}
	
	@Override
	public Background clone() {
		// The copy shares the same Image reference; the image is not cloned.
		Background bg = new Background(shapeId, color);
		bg.textureId = textureId;
		bg.frameId = frameId;
		bg.image = image;
		return bg;
	}
	public Background(String shapeId, int color) {
		super();
		this.shapeId = shapeId;
		this.color = color;
	}
	
	public Background(String shapeId, String textureId) {
		super();
		this.shapeId = shapeId;
		this.textureId = textureId;
	}
	

}
