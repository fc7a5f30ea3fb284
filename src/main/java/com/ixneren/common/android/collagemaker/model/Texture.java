/*
 * Holds a texture id, an integer mode and an amount, with defaults of mode 0 and amount 0.25.
 * hidden is false for every instance these constructors build.
 */
package com.ixneren.common.android.collagemaker.model;

public class Texture {
	private String textureId;
	private int mode = 0;
	private float amount = 0.25f;
	private boolean hidden = false;
	
	public Texture() {
	}

	
	public String getTextureId() {
		return textureId;
	}
	
	public int getMode(){
		return mode;
	}
	
	public float getAmount(){
		return amount;
	}

	public boolean isHidden() {
		return hidden;
	}

	public Texture(String textureId, int mode, float amount) {
		super();
		this.textureId = textureId;
		this.mode = mode;
		this.amount = amount;
	}
}
