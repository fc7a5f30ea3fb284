package com.ixneren.photosuite.games.diffgame;

import com.ixneren.common.Proguard;

/**
 * One difference between the two images of a level. x and y are fractions of the image size.
 */
public class DiffPoint implements Proguard.Keep {
	private String id;
	private float x;
	private float y;

	public String getId() {
		return id;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
