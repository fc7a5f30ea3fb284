/*
 * Adds a night style to a movie script: a background that pans slightly over the whole duration,
 * plus streaks that cross the screen from right to left at random times and heights. decorate
 * splits the timeline into random windows and asks addStreaks for one streak per window.
 * addStreaks draws the streak as a chain of short frame objects and drops it entirely when it
 * would run past the end.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.ResourceBitmapProvider;
import com.ixneren.slideshow.lib.R;

public class NightDecorator extends MovieDecorator {

	// Moves a streak from right to left across the screen, cycling through the streak frames.
	private void addStreaks(DirectorContext directorContext, GlAnimatedMovieScript script, int duration, int time, float y, BitmapProvider[] streakProviders) {
		float deltaInPixels = directorContext.randomInRange(-.15f, .25f);
		float nextY = y + deltaInPixels / directorContext.getScale();
		int streakDuration = (int)directorContext.randomInRange(1500, 3000);
		if (time + streakDuration > duration) {
			return;
		}
		int frameDuration = 80;
		// A 2000 ms streak gives 25 frames, each moving x by -0.096, so x runs from 1.2 to about
		// -1.2 while y drifts evenly to nextY.
		int nFrames = streakDuration / frameDuration;
		float frameStep = -2.4f / nFrames;
		float frameYStep = (nextY - y) / nFrames;
		float scale = directorContext.randomInRange(.3f, .5f);
		
		int currentStreak = 0;
		float x1 = 1.2f;
		for (int i = 0; i < nFrames; i++) {
			float x2 = x1 + frameStep;
			float y2 = y + frameYStep;

			// Each frame starts where the previous one ended, so the chain reads as one continuous
			// movement even though every frame is a separate object.
			GlScriptObject streakObject = script.addBitmap(streakProviders[currentStreak], time, frameDuration);
			streakObject.setPositionRange(x1, y, x2, y2);
			streakObject.setScaleX(scale);
			
			x1 = x2;
			y = y2;
			time += frameDuration;
			currentStreak++;
			currentStreak %= streakProviders.length;			
		}
	}
	
	
	@Override
	public void decorate(GlAnimatedMovieScript script, DirectorContext context) {
		
		float scale = context.getScale();
		int duration = script.getDuration();

		
	 	GlScriptObject bg = script.insertResourceBitmap(0, R.drawable.night_background, 0, duration);
		bg.setPositionRange(-.2f, 0, .2f, GlAnimatedMovieScriptUtil.toClipCoordinateScaled(.52f, scale));
		bg.setScaleX(Math.max(1.15f, 1.15f / scale));
		
		BitmapProvider[] streakProviders = new BitmapProvider[] {
				new ResourceBitmapProvider(R.drawable.night_streak_1),
				new ResourceBitmapProvider(R.drawable.night_streak_2)
		};
		
		int time = 0;
		while (time < duration) {
			// Each window lasts 5 to 10 seconds, and the streak starts at a random point inside
			// it. The next window begins 2 seconds after this one ends.
			int nextTime = (int)context.randomInRange(5000, 10000);
			addStreaks(context, script, duration, (int) context.randomInRange(time, time + nextTime), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(context.randomInRange(.2f, .5f), scale), streakProviders);
			time += nextTime + 2000;
		}
	}	
}
