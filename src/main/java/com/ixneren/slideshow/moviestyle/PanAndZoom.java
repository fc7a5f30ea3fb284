/*
 * Builds a movie script in which each slide appears as a framed, tilted photo that fades in,
 * drifts and zooms with a decelerating motion. Slides are placed back to back by their own
 * durations, but each slide object lasts into the next slide's time. That keeps it on screen while
 * the next one fades in over it. Placement values come from the director context, while titles use
 * a Random seeded from the slide itself.
 */
package com.ixneren.slideshow.moviestyle;

import android.graphics.Color;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.ScriptUtil;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.moviestyle.title.TitleGenerator;
import com.ixneren.slideshow.moviestyle.title.TitleGeneratorContext;
import com.ixneren.slideshow.moviestyle.title.TitleGenerators;

import java.util.Random;

public class PanAndZoom extends Director {
	private static final Interpolator decelerator = new DecelerateInterpolator();
	@Override
	public GlAnimatedMovieScript createMovieScript(DirectorContext directorContext) {
		float scale = directorContext.getScale();

		GlAnimatedMovieScript script = new GlAnimatedMovieScript(directorContext.getScale());
		Slideshow slideshow = directorContext.getSlideshow();
		
		int time = 0;
		for (int i = 0; i < slideshow.size(); i++) {
			int duration = directorContext.getSlideDurationMs(i);
			int alphaDuration = Math.min(duration / 3, 800);

			int slideObjectDuration;
			int nextDownDuration;
			if (i < slideshow.size() - 1) {
				int nextDuration = directorContext.getSlideDurationMs(i + 1);
				// Durations of 3000 then 4000 give a 7000 ms object, an 800 ms fade-in and a
				// nextDownDuration of 800. The last slide gets only its own duration and 0.
				slideObjectDuration = duration + nextDuration;
				nextDownDuration = Math.min(nextDuration / 2, 800);
			} else {
				slideObjectDuration = duration;
				nextDownDuration = 0;
			}
			
			GlScriptObject slideObject = ScriptUtil.createSlideObject(script, directorContext, i, time, slideObjectDuration);

			ScriptUtil.createRectangleObject(script, slideObject, scale, Color.WHITE, .015f);
			
			float rotate = directorContext.randomInRange(-15, 15);

			float fromX = directorContext.randomInRange(-.4f, .4f);
			float fromY = directorContext.randomInRange(-.3f, .3f);

			float toX = fromX + directorContext.randomInRange(-.2f, .2f);
			float toY = fromY + directorContext.randomInRange(-.2f, .2f);

			float fromZoom = directorContext.randomInRange(.75f, .95f);
			float toZoom = MathF.minNaN(fromZoom + .12f, 1.1f);
			
			slideObject.setPositionRangeWithInterpolator(fromX, fromY, toX, toY, decelerator);
			slideObject.setScaleXRangeWithInterpolator(fromZoom, toZoom, decelerator);
			slideObject.setRotationZ(rotate);
			slideObject.setAlphaRange(0, 0);
			// Alpha starts at 0, reaches 1 after the fade-in, and is held at 1 until
			// nextDownDuration before the object ends. In the example the keyframes fall at
			// time+800 and time+6200.
			slideObject.addAlphaKeyframe(time + alphaDuration, 1.0f);
			slideObject.addAlphaKeyframe(time + slideObjectDuration - nextDownDuration, 1.0f);


			Slide slide = slideshow.getSlide(i);
			SlideTitle slideTitle = slide.getTitle();
			if (slideTitle != null) {
				TitleGenerator generator = TitleGenerators.getInstance().getByName(slideTitle.getStyleId());
				// The seed depends only on the background path and the slide's stored duration, so
				// the same slide gets the same title randomness each time the script is built.
				int slideSeed = slide.getBackground().getPath().hashCode() + slide.getDurationMs() * 13;
				
				Random r = new Random(slideSeed);
				TitleGeneratorContext tgc = new TitleGeneratorContext(slideTitle, slideshow.getThemeColor(), r);
				generator.animate(directorContext.getContext(), script, time + alphaDuration, duration, tgc);
			}
			
			// Advancing by the slide's own duration rather than the object's is what makes
			// consecutive objects overlap.
			time += duration;
		}
		return script;
	}
}
