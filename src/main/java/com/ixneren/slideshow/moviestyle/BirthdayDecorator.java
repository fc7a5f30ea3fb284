/*
 * Decorates an already built movie script with a birthday background that spans the whole movie,
 * plus rising items placed at random. The background gets an X scale of at least 1, or 1/scale
 * when the context scale is below 1. Then one item is tried per 5000 ms window, and it is skipped
 * when its 6000 ms run would end past the movie.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.ResourceBitmapProvider;
import com.ixneren.slideshow.lib.R;

public class BirthdayDecorator extends MovieDecorator{
	@Override
	public void decorate(GlAnimatedMovieScript movieScript, DirectorContext directorContext) {
		int d = movieScript.getDuration();
		
		GlScriptObject o = movieScript.insertResourceBitmap(0, R.drawable.birthday_background, 0, d);
		o.setPosition(0, 0);
		o.setScaleX(Math.max(1f, 1f/directorContext.getScale()));
		
		for (int i = 0; i < d; i+= 5000) {
			// The start is random within the window. For example, with d = 12000, the window i =
			// 5000 covers 5000–10000, and a start of 7000 plus 6000 passes d, so that window adds
			// nothing.
			int startFrame = (int)directorContext.randomInRange(i, i+5000);
			int duration = 6000;
			
			if (startFrame + duration > d) {
				continue;
			}
			
			ResourceBitmapProvider bp = new ResourceBitmapProvider(R.drawable.birthday_rising_item, (int)directorContext.randomInRange(0, 10) * 10);
			float cx = directorContext.randomInRange(-0.8f, 0.8f);
			float cy = directorContext.randomInRange(-0.1f, 0.1f);
			
			float ey = directorContext.randomInRange(0f, 0.8f);
			int delay = (int)directorContext.randomInRange(-100f, 100f);
			
			float scale = directorContext.randomInRange(0.1f, 0.2f);
			
			GlScriptObject ao = movieScript.addBitmap(bp, startFrame, duration+delay);
			ao.setPositionRange(cx, (-1f-ey)/directorContext.getScale(), cx+cy,  1.3f/directorContext.getScale());
			ao.setScaleX(scale);
			ao.setAlpha(directorContext.randomInRange(0.6f, 0.8f));
		}
		
	}

}
