/*
 * Shrinks every object already in the script to 90% and shifts them by -0.05 in y, then adds a
 * television frame bitmap for the whole movie.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.lib.R;

public class TelevisionDecorator extends MovieDecorator {

	@Override
	public void decorate(GlAnimatedMovieScript script, DirectorContext context) {
		int movieDurationMs = script.getDuration();
		float scale = context.getScale();

		script.scaleAll(0.9f);
		script.translateAll(0f, -0.05f);

		GlScriptObject frame = script.addResourceBitmap(R.drawable.television_frame, 0, movieDurationMs);

		frame.setPosition(0f, 0f);
		frame.setScaleX(1f);
		// The frame keeps an X scale of 1 and divides only Y by scale.
		frame.setScaleY(1f/scale);
	}

}
