/*
 * Builds the whole movie script as a carousel: the slide in focus sits in the center, the next
 * slides wait on the right and earlier slides recede to the left. Three passes run over the
 * slides, and each one restarts lastCenterFrame at 0 and adds each slide's duration, so a slide's
 * window starts at the sum of the durations before it. The first pass fades the upcoming slide in
 * at the far right, and the second moves it to the near-right spot. The third animates the focused
 * slide through the center and on to the left spots, and adds its title.
 */
package com.ixneren.slideshow.moviestyle;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.GlScriptVideoObject;
import com.ixneren.slideshow.ScriptUtil;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.moviestyle.title.TitleGenerator;
import com.ixneren.slideshow.moviestyle.title.TitleGeneratorContext;
import com.ixneren.slideshow.moviestyle.title.TitleGenerators;

import java.util.Random;

/**
 * Slides sliding from the sides 
 */
public class Carousel extends Director {
	
	private static final Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
	
	/**
	 * Video objects get a trim range equal to their own start frame and duration; any other object
	 * is left as it is.
	 */
	private void adjustVideoObject(GlScriptObject o) {
		if (o instanceof GlScriptVideoObject) {
			GlScriptVideoObject vo = (GlScriptVideoObject)o;
			vo.addTrimRange(o.getStartFrame(), o.getDuration());
		}
	}

	@Override
	public GlAnimatedMovieScript createMovieScript(DirectorContext directorContext) {
		final float scale = directorContext.getScale();
		GlAnimatedMovieScript movieScript = new GlAnimatedMovieScript(scale);
		
		Slideshow slideshow = directorContext.getSlideshow();

		float minSlideDurationMs = directorContext.getMinSlideDurationMs();
		// Phase lengths come from the shortest slide duration and apply to every slide. For
		// example, 3000 ms gives a 600 ms move phase and a 450 ms grow or shrink phase.
		int preSlideDuration = (int)(minSlideDurationMs*0.2f);
		int postSlideDuration = (int)(minSlideDurationMs*0.15f);
		
		int lastCenterFrame = 0;
		
		for (int i = 0; i < slideshow.size(); i++) {
			int slideDuration = directorContext.getSlideDurationMs(i);

			// The lastCenterFrame check skips slide 0, whose window starts at 0 and would push
			// this fade-in to a negative start. Otherwise slide i+1 fades in at the far right
			// during the last preSlideDuration ms before slide i's window begins.
			if ((i+1) < slideshow.size() && lastCenterFrame > 0) {
				GlScriptObject bo = ScriptUtil.createSlideObject(movieScript, directorContext, i+1, lastCenterFrame-preSlideDuration, preSlideDuration);
				adjustVideoObject(bo);
				bo.setPosition(GlAnimatedMovieScriptUtil.toClipCoordinateX(0.9f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.56f, scale));
				bo.setScaleX(0.18f);
				bo.setAlphaRange(0f, 0.5f);

			}
			
			lastCenterFrame += slideDuration;
		}

		//right side followers
		lastCenterFrame = 0;
		
		for (int i = 0; i < slideshow.size(); i++) {
			int slideDuration = directorContext.getSlideDurationMs(i);
			
			// During slide i's window, slide i+1 glides from the far-right spot to the near-right
			// one and grows from 0.18 to 0.22 in the first preSlideDuration ms. It then holds
			// there for the rest of the window; the last slide gets no follower.
			if ((i+1) < slideshow.size()) {
				GlScriptObject o = ScriptUtil.createSlideObject(movieScript, directorContext, i+1, lastCenterFrame, preSlideDuration);
				adjustVideoObject(o);
				o.setPositionRangeWithInterpolator(
						GlAnimatedMovieScriptUtil.toClipCoordinateX(0.9f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.56f, scale), 
						GlAnimatedMovieScriptUtil.toClipCoordinateX(0.8f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.55f, scale),
						accelerateDecelerateInterpolator);
				o.setScaleXRangeWithInterpolator(0.18f, 0.22f, accelerateDecelerateInterpolator);
				o.setAlphaRange(0.5f, 0.8f);
				
				GlScriptObject bo = ScriptUtil.createSlideObject(movieScript, directorContext, i+1, lastCenterFrame+preSlideDuration, slideDuration-preSlideDuration);
				adjustVideoObject(bo);
				bo.setPosition(GlAnimatedMovieScriptUtil.toClipCoordinateX(0.8f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.55f, scale));
				bo.setScaleX(0.22f);
				bo.setAlpha(0.8f);
			}
			
			lastCenterFrame += slideDuration;
		}

		
		//main
		lastCenterFrame = 0;
		// Each slide's own window splits into move-in (pre), grow (post), hold (middle) and shrink
		// (post), and these four lengths sum to slideDuration.
		for (int i = 0; i < slideshow.size(); i++) {
			int slideDuration = directorContext.getSlideDurationMs(i); 

			GlScriptObject o = ScriptUtil.createSlideObject(movieScript, directorContext, i, lastCenterFrame, preSlideDuration);
			adjustVideoObject(o);
			o.setPositionRangeWithInterpolator(
						GlAnimatedMovieScriptUtil.toClipCoordinateX(0.8f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.55f, scale), 
						GlAnimatedMovieScriptUtil.toClipCoordinateX(0.5f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.5f, scale),
						accelerateDecelerateInterpolator);
			o.setScaleXRangeWithInterpolator(0.22f, 0.4f, accelerateDecelerateInterpolator);
			o.setAlphaRange(0.8f, 1f);
			
			
			
			int startFrame = lastCenterFrame+preSlideDuration;

			o = ScriptUtil.createSlideObject(movieScript, directorContext, i, startFrame, postSlideDuration);
			o.setPosition(0, 0);
			o.setScaleXRangeWithInterpolator(0.4f, 0.9f, decelerateInterpolator);
			
			startFrame += postSlideDuration;
			// For a slide of exactly the minimum length, the hold phase gets half of it, e.g. 3000
			// - 600 - 900 = 1500 ms.
			int middleDuration = slideDuration - preSlideDuration - 2*postSlideDuration;
			
			o = ScriptUtil.createSlideObject(movieScript, directorContext, i, startFrame, middleDuration);
			o.setPosition(0, 0);
			o.setScaleXRange(0.9f, 0.95f);
			
			startFrame += middleDuration;

			o = ScriptUtil.createSlideObject(movieScript, directorContext, i, startFrame, postSlideDuration);
			o.setPosition(0, 0);
			o.setScaleXRangeWithInterpolator(0.95f, 0.4f, accelerateInterpolator);
			
			// text
			Slide slide = slideshow.getSlide(i);
			SlideTitle title = slide.getTitle();
			if (title != null) {
				TitleGenerator tg = TitleGenerators.getInstance().getByName(title.getStyleId());
				// The seed depends only on the background path and the slide duration, so the same
				// slide yields the same title randomness on each build. The title spans
				// slideDuration - preSlideDuration ms, starting after the move-in.
				long seed = slide.getBackground().getPath().hashCode() + slide.getDurationMs() * 13;
				Random r = new Random(seed);
				TitleGeneratorContext tgc = new TitleGeneratorContext(title, slideshow.getThemeColor(), r);
				tg.animate(directorContext.getContext(), movieScript, lastCenterFrame+preSlideDuration, 2*postSlideDuration+middleDuration, tgc);
			}

			lastCenterFrame += slideDuration;
			
			// After its own window, slide i moves to the near-left spot and shrinks from 0.4 to
			// 0.22 during the next slide's move-in. It then holds there for the rest of that
			// window.
			if ((i+1) < slideshow.size()) {
				int nextSlideDuration = directorContext.getSlideDurationMs(i+1);
				GlScriptObject bo = ScriptUtil.createSlideObject(movieScript, directorContext, i, lastCenterFrame , preSlideDuration);
				adjustVideoObject(bo);
				bo.setPositionRangeWithInterpolator(0, 0, GlAnimatedMovieScriptUtil.toClipCoordinateX(0.19999999f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.55f, scale), accelerateDecelerateInterpolator);
				bo.setScaleXRangeWithInterpolator(0.4f, 0.22f, accelerateDecelerateInterpolator);
				bo.setAlphaRange(1f, 0.8f);

				bo = ScriptUtil.createSlideObject(movieScript, directorContext, i, lastCenterFrame+preSlideDuration, nextSlideDuration-preSlideDuration);
				adjustVideoObject(bo);
				bo.setPosition(GlAnimatedMovieScriptUtil.toClipCoordinateX(0.19999999f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.55f, scale));
				bo.setScaleX(0.22f);
				bo.setAlpha(0.8f);
				
				// Two windows later, it moves to the far-left spot, shrinks to 0.18 and fades to
				// 0.5 alpha, then holds for the rest of slide i+2's window.
				if (i+2 < slideshow.size()) {
					int nextCenterFrame = lastCenterFrame+nextSlideDuration;
					nextSlideDuration = directorContext.getSlideDurationMs(i+2);

					bo = ScriptUtil.createSlideObject(movieScript, directorContext, i, nextCenterFrame, preSlideDuration);
					adjustVideoObject(bo);
					bo.setPositionRangeWithInterpolator(GlAnimatedMovieScriptUtil.toClipCoordinateX(0.19999999f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.55f, scale), GlAnimatedMovieScriptUtil.toClipCoordinateX(0.099999994f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.56f, scale), accelerateDecelerateInterpolator);
					bo.setScaleXRangeWithInterpolator(0.22f, 0.18f, accelerateDecelerateInterpolator);
					bo.setAlphaRange(0.8f, 0.5f);

					bo = ScriptUtil.createSlideObject(movieScript, directorContext, i, nextCenterFrame+preSlideDuration, nextSlideDuration-preSlideDuration);
					adjustVideoObject(bo);
					bo.setPosition(GlAnimatedMovieScriptUtil.toClipCoordinateX(0.099999994f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.56f, scale));
					bo.setScaleX(0.18f);
					bo.setAlpha(0.5f);

					// With a slide at i+3, it fades from 0.5 toward 0.1 during that slide's
					// move-in.
					if (i+3 < slideshow.size()) {
						
						bo = ScriptUtil.createSlideObject(movieScript, directorContext, i, nextCenterFrame+nextSlideDuration, preSlideDuration);
						adjustVideoObject(bo);
						bo.setPosition(GlAnimatedMovieScriptUtil.toClipCoordinateX(0.099999994f), GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.56f, scale));
						bo.setScaleX(0.18f);
						bo.setAlphaRange(0.5f, 0.1f);

					}
					
				}
			}
		}

		
		return movieScript;
	}

}
