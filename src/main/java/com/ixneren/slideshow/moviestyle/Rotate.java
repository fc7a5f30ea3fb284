/*
 * Builds a movie script in which each slide is a thinly framed photo at a random fixed position
 * and zoom that swings from one tilt to the opposite over its lifetime. Each object spans its own
 * slide plus the next one, fades in over at most 800 ms, and stays opaque until shortly before it
 * ends. Time advances only by each slide's own duration. Titles start after the fade-in and use a
 * Random seeded from the slide's background path and duration.
 */
package com.ixneren.slideshow.moviestyle;

import android.graphics.Color;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.ScriptUtil;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.moviestyle.title.TitleGenerator;
import com.ixneren.slideshow.moviestyle.title.TitleGeneratorContext;
import com.ixneren.slideshow.moviestyle.title.TitleGenerators;

import java.util.Random;

public class Rotate extends Director {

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
				slideObjectDuration = duration + nextDuration;
				// Full alpha ends min(nextDuration / 2, 800) ms before the object ends; for
				// example, 500 ms when the next slide lasts 1000 ms.
				nextDownDuration = Math.min(nextDuration / 2, 800);
			} else {
				slideObjectDuration = duration;
				nextDownDuration = 0;
			}
			
			GlScriptObject slideObject = ScriptUtil.createSlideObject(script, directorContext, i, time, slideObjectDuration);

			ScriptUtil.createRectangleObject(script, slideObject, scale, Color.WHITE, .008f);

			float fromRotation = directorContext.randomInRange(10, 30);
			
			float fromX = directorContext.randomInRange(-.5f, .5f);
			float fromY = directorContext.randomInRange(-.3f, .3f);

			float fromZoom = directorContext.randomInRange(.7f, .9f);
			
			// Odd slides swing the other way: a draw of 20 on slide 1 turns from 20 to -20, while
			// on slide 0 it would turn from -20 to 20.
			if (i % 2 == 1) {
				fromRotation *= -1;
			}
			
			slideObject.setPosition(fromX, fromY);
			slideObject.setScaleX(fromZoom);
			slideObject.setRotationZRange(-fromRotation, fromRotation);
			slideObject.setAlphaRange(0, 0);
			slideObject.addAlphaKeyframe(time + alphaDuration, 1.0f);
			slideObject.addAlphaKeyframe(time + slideObjectDuration - nextDownDuration, 1.0f);


			Slide slide = slideshow.getSlide(i);
			SlideTitle slideTitle = slide.getTitle();
			if (slideTitle != null) {
				TitleGenerator generator = TitleGenerators.getInstance().getByName(slideTitle.getStyleId());
				int slideSeed = slide.getBackground().getPath().hashCode() + slide.getDurationMs() * 13;
				
				Random r = new Random(slideSeed);
				TitleGeneratorContext tgc = new TitleGeneratorContext(slideTitle, slideshow.getThemeColor(), r);
				generator.animate(directorContext.getContext(), script, time + alphaDuration, duration, tgc);
			}
			
			time += duration;
		}
		return script;
	}

}
