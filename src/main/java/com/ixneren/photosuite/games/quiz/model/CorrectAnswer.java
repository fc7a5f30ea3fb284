package com.ixneren.photosuite.games.quiz.model;

import com.ixneren.common.Proguard;

/**
 * The right answer of a question and the photo revealed once the user answers. The photo starts at
 * the given pose (pivot as fractions of its size, scale, alpha) and moves to fill the view.
 */
public class CorrectAnswer implements Proguard.Keep {
	private String imageUrl;
	private MultilanguageString text;
	private float centerX = 0.5f;
	private float centerY = 0.5f;
	private float scale = 1f;
	private float alpha = 1f;

	public String getImageUrl() {
		return imageUrl;
	}

	public MultilanguageString getText() {
		return text;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public float getScale() {
		return scale;
	}

	public float getAlpha() {
		return alpha;
	}
}
