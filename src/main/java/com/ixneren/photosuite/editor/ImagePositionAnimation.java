package com.ixneren.photosuite.editor;

public class ImagePositionAnimation {

	/**
	 * Declares no methods, so any class can implement it.
	 */
	public interface AnimationListener {
	}
}
