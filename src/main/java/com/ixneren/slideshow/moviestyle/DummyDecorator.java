/*
 * A MovieDecorator whose decorate leaves the script and context untouched.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.GlAnimatedMovieScript;

public class DummyDecorator extends MovieDecorator {
	@Override
	public void decorate(GlAnimatedMovieScript script, DirectorContext context) {
		//don't do anything
	}
}
