/*
 * Animates an EditorView's image center and scale from start values to end values over 300 ms,
 * using linear interpolation on each frame. The animation starts as soon as the object is
 * constructed.
 */
package com.ixneren.photosuite.editor;

import android.animation.ValueAnimator;

/**
 * Moves and scales the image of an EditorView from one center and scale to another.
 */
public class ImagePositionAnimation {
	private static final int DURATION_MS = 300;

	public interface AnimationListener {
	}

	public ImagePositionAnimation(final EditorView editorView,
								  final float fromCenterX, final float fromCenterY, final float fromScale,
								  final float toCenterX, final float toCenterY, final float toScale,
								  AnimationListener listener) {
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(DURATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// f runs from 0 to 1; at f = 0.5, going from scale 1 to 3 gives 2, and each center
				// coordinate moves halfway.
				float f = (Float) animation.getAnimatedValue();
				editorView.setImageTransform(fromCenterX + (toCenterX - fromCenterX) * f,
											 fromCenterY + (toCenterY - fromCenterY) * f,
											 fromScale + (toScale - fromScale) * f);
				// A redraw is requested on every frame so each new transform becomes visible.
				editorView.invalidate();
			}
		});
		animator.start();
	}
}
