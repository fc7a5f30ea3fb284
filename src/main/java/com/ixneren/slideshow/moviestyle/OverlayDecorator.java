/*
 * Lays the slideshow's overlay slide, if there is one, over the whole movie, fading it in during
 * the first second of longer movies. It then attaches the overlay slide's animated stickers to it.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.ScriptUtil;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;

public class OverlayDecorator extends MovieDecorator {

	@Override
	public void decorate(GlAnimatedMovieScript script,
			DirectorContext directorContext) {
		
		Slide overlaySlide = directorContext.getSlideshow().getOverlaySlide();
		if (overlaySlide == null) {
			return;
		}
		
		SlideBitmapProvider overlayBitmapProvider = new SlideBitmapProvider(directorContext.getSlideshow(), directorContext.getSeedPrefix(), Slideshow.OVERLAY_SLIDE_INDEX);
		int duration = script.getDuration();
		GlScriptObject overlayObject;
		// With 5000 ms, one object fades from 0 to 1 between 0 and 1000, then an opaque copy runs
		// from 1000 to 5000. At 2000 ms or less, a single object covers the whole duration without
		// fading.
		if (duration > 2000) {
			overlayObject = script.addBitmap(overlayBitmapProvider, 0, 1000);
			overlayObject.setAlphaRange(0.0f, 1.0f);
			overlayObject.setScaleX(1.0f);
			overlayObject = script.addBitmap(overlayBitmapProvider, 1000, duration - 1000);
			overlayObject.setScaleX(1.0f);
		} else {
			overlayObject = script.addBitmap(overlayBitmapProvider, 0, duration);
			overlayObject.setScaleX(1.0f);		
		}
		
		for (Image topImage : overlaySlide.getTopImages()) {
			if (topImage.getType() == Image.TYPE_ANIMATED_STICKER) {
				// overlayObject holds the last object added, so in the longer case the stickers
				// follow the opaque copy and use its duration.
				ScriptUtil.addTopImageObject(script, directorContext, 0, overlayObject.getDuration(), overlayObject, topImage);
			}
		}
	}

}
