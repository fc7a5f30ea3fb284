/*
 * Adds the slideshow's custom background image across the whole movie, rotated as the image asks.
 * With no image or no image path, the script is left unchanged.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.model.Slideshow;

/**
 * Adds custom background to movie.
 *
 */
public class CustomBackgroundDecorator extends MovieDecorator {

	@Override
	public void decorate(GlAnimatedMovieScript movieScript, DirectorContext directorContext) {
		int d = movieScript.getDuration();
		
		Slideshow slideshow = directorContext.getSlideshow();
		Image bgImage = slideshow.getCustomBackgroundImage();
		
		if (bgImage == null || bgImage.getPath() == null) {
			return;
		}

		GlScriptObject o = GlAnimatedMovieScriptUtil.createImageObject(movieScript, 0,bgImage, directorContext.getScale(), 0, d);
		o.setPosition(0, 0);
		o.setRotationZ(bgImage.getRotate());
		// For example, a width ratio of 1.5 at scale 1 gives 1.5; a ratio of 0.8 counts as 1, so
		// scale 0.75 gives 1.33. The result is never below 1.
		o.setScaleX(Math.max(1f, (Math.max(1f, bgImage.getWidthRatio())/directorContext.getScale())));
	}

}
