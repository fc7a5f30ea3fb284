/*
 * Fills the movie background with the slideshow's custom color: a 32x32 bitmap erased to that
 * color is inserted at position 0 for the whole movie, with an X scale of at least 1.
 */
package com.ixneren.slideshow.moviestyle;

import android.graphics.Bitmap;

import com.ixneren.common.android.video.GlAnimatedMovieScript;

public class SolidColorDecorator extends MovieDecorator {

	@Override
	public void decorate(GlAnimatedMovieScript script, DirectorContext context) {
		int movieDuration = script.getDuration();
		int bgColor = context.getSlideshow().getCustomBackgroundColor();
		Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		b.eraseColor(bgColor);
		// Inserting at position 0 puts it ahead of every object the director already added.
		script.insertMemoryBitmap(0, b, 0, movieDuration).setScaleX(Math.max(1f, 1f/context.getScale()));
	}

}
