/*
 * Builds an animated movie script for slideshows in which each slide names an entry transition. A
 * SlideTiming pass first resolves every slide's transition. It computes each slide's own duration,
 * the overlap it shares with the next slide's entry, and the point where its motion may begin.
 * createMovieScript then walks the slides in order: it places each slide object at the running
 * start time, lets the entry transition animate it against the previous object, and adds an
 * optional pan-and-zoom and a title. getTotalDurationMs reuses the same timing, so the length it
 * reports matches the script.
 */
package com.ixneren.slideshow.moviestyle;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.GlScriptVideoObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.AspectRatio;
import com.ixneren.slideshow.ScriptUtil;
import com.ixneren.slideshow.VideoSupportUtil;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.moviestyle.title.TitleGenerator;
import com.ixneren.slideshow.moviestyle.title.TitleGeneratorContext;
import com.ixneren.slideshow.moviestyle.title.TitleGenerators;
import com.ixneren.slideshow.moviestyle.transition.CustomTransition;
import com.ixneren.slideshow.moviestyle.transition.CustomTransitions;

import java.util.Random;

public class CustomTransitionDirector extends Director {
	
	/**
	 * Per-slide timing arrays, all indexed by slide position and sized to the slideshow; the
	 * constructor fills them and the enclosing director reads them directly.
	 */
	static class SlideTiming {
		private int[] durationsMs;
		/**
		 * overlapMs[i] is how long slide i stays visible after its own duration while slide i+1
		 * enters; the last slide's entry stays 0.
		 */
		private int[] overlapMs;
		private String[] transitionIds;
		/**
		 * Offset from the slide's start at which its entry transition has finished, so its own
		 * motion can begin.
		 */
		private int[] movementStartMs;
		
		SlideTiming(Slideshow slideshow) {
			transitionIds = new String[slideshow.size()];
			durationsMs = new int[slideshow.size()];
			overlapMs = new int[slideshow.size()];
			movementStartMs = new int[slideshow.size()];
			
			for (int i=0; i< slideshow.size(); i++) {
				Slide slide = slideshow.getSlide(i);
				String transitionId = slide.getEntryTransitionId();
				transitionIds[i] = transitionId;
				CustomTransitions transitions = CustomTransitions.getInstance();
				CustomTransition entryTransition = transitions.getByName(transitionId);
				// An unknown id is logged and replaced by the default transition, so the timing is
				// still computed when a transition is missing.
				if (entryTransition == null) {
					HandledExceptionLoggerFactory.getLogger().logMessage("Transition not found [" + transitionId + "] for slide " + i + "/" + slideshow.size());
					entryTransition = transitions.getDefault();
				}
				
				int slideDurationMs = slideshow.getSlideDurationMs(i);
				durationsMs[i] = slideDurationMs;
				
				int o = entryTransition.getOverlapDuration(slideDurationMs);
				// The overlap is stored on the previous slide, which must stay on screen while
				// this one enters; the first slide has no predecessor, so its entry overlap is
				// dropped.
				if (i>0) {
					overlapMs[i-1] = o;
				}
				
				movementStartMs[i] = entryTransition.getTransitionDuration(slideDurationMs);
			}
			
			for (int i=0; i< slideshow.size(); i++) {
				Slide slide = slideshow.getSlide(i);
				// Video slides give up their overlap time, with a floor of 100 ms: 3000 ms with a
				// 500 ms overlap becomes 2500, while 400 ms with a 500 ms overlap becomes 100.
				// This is a second pass because overlapMs[i] is only known once slide i+1 has been
				// read.
				if (VideoSupportUtil.isVideoPath(slide.getBackground().getPath())) {
					durationsMs[i] = Math.max(100, durationsMs[i] - overlapMs[i]);
				}
			}
		}
	}
	
	/**
	 * Easing shared by every scale and position keyframe below.
	 */
	private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	
	//makes sure that pan center is kept at least half the screen away from border so that there's no empty space
	private static float clampPanCenter(float panCenter, float scale) {
		// The allowed center range shrinks as scale grows; at scale 1.5 it is [0.333, 0.667]. The
		// clamped value is then mirrored around 0.5 and stretched by scale: center 0.9 clamps to
		// 0.667, gives offset -0.167, times 1.5 is -0.25, and 0.25 is returned. At scale 1 every
		// input returns 0.5.
		float b = 0.5f/scale;
		float t = 1f - b;
		
		float clampedCenter = Range2F.clampFloat(panCenter, b, t);
		
		//map to scale
		float offset = 0.5f - clampedCenter;
		float offsetInScale = offset * scale;
		float panCenterInScale = offsetInScale + 0.5f;
		return panCenterInScale;
	}

	@Override
	public GlAnimatedMovieScript createMovieScript(DirectorContext context) {
		GlAnimatedMovieScript movieScript = new GlAnimatedMovieScript(context.getScale());
		
		Slideshow slideshow = context.getSlideshow();
		int themeColor = slideshow.getThemeColor();
		GlScriptObject object;
		GlScriptObject prevObject = null;
		// Timing is computed once per script; slideStartFrame accumulates milliseconds.
		SlideTiming slideTiming = new SlideTiming(slideshow);
		int slideStartFrame = 0;
		
		float aspectRatio = AspectRatio.fromId(slideshow.getAspectRatioId()).getRatio();
		
		for (int i=0; i<slideshow.size(); i++) {
			Slide slide = slideshow.getSlide(i);
			// Seeded from the background path and duration, so the same slide gets the same random
			// transition and drift choices on every render.
			Random random = new Random(slideshow.getSlide(i).getBackground().getPath().hashCode() + slide.getDurationMs() * 17);
			
			// The object lives for its own duration plus the overlap, so it is still drawn while
			// the next slide's entry transition runs over it.
			int slideDurationMs = slideTiming.durationsMs[i] + slideTiming.overlapMs[i];
			object = ScriptUtil.createSlideObject(movieScript, context, i, slideStartFrame, slideDurationMs);
			
			
			String transitionId = slideTiming.transitionIds[i];
			CustomTransitions transitions = CustomTransitions.getInstance();
			CustomTransition entryTransition = transitions.getByName(transitionId);
			if (entryTransition == null) {
				HandledExceptionLoggerFactory.getLogger().logMessage("Could not find transition [" + transitionId + "]");
				entryTransition = transitions.getDefault();
				
			}
			// prevObject is null for the first slide; the transition receives only the slide's own
			// duration, not the overlap.
			entryTransition.applyTransition(context.getContext(), movieScript, prevObject, object, slideTiming.durationsMs[i], themeColor, random);
			CustomTransition exitTransition = null;
			if (i < slideTiming.transitionIds.length - 1) {
				// The next slide's entry decides how this slide exits. There is no fallback here,
				// so an unknown id leaves exitTransition null and the exit checks below are
				// skipped.
				exitTransition = transitions.getByName(slideTiming.transitionIds[i+1]);
			}

			//apply pan and zoom
			float startScale = 1f;
			float endScale = 1f;
			Float finalOffsetAmplitude = null;
			float angle = 0f;
			
			// Pan and zoom requires all of these: permission from both slideshow and slide, a
			// video or bitmap object, more than 800 ms of own duration, and an entry that lets the
			// object move. If there is a next transition, its exit must also let the object move.
			boolean isAllowed = slideshow.isAllowPanAndZoomOnImages();
			boolean isVideo = object instanceof GlScriptVideoObject;
			boolean isImage = object instanceof GlScriptBitmapObject;
			isAllowed = isAllowed & slide.isAllowPanAndZoom();
			isAllowed = isAllowed & (isVideo || isImage);
			isAllowed = isAllowed & slideTiming.durationsMs[i] > 800;
			CustomTransition.EnteringObjectMovement enteringMovement = entryTransition.getEnteringMovement();
			isAllowed = isAllowed & enteringMovement != CustomTransition.EnteringObjectMovement.DO_NOT_MOVE;

			if (exitTransition != null) {
				CustomTransition.ExitingObjectMovement exitingMoving = exitTransition.getExitingMovement();
				isAllowed = isAllowed & exitingMoving != CustomTransition.ExitingObjectMovement.DO_NOT_MOVE;
			}
			
			// By default motion runs from the end of the entry transition to the end of the
			// slide's own duration, excluding the overlap.
			int movementStartMs = slideStartFrame + slideTiming.movementStartMs[i];
			int movementEndMs = slideStartFrame+slideTiming.durationsMs[i];

			if (isAllowed) {
				if (enteringMovement == CustomTransition.EnteringObjectMovement.START_MOVING_IMMEDIATELY) {
					movementStartMs = slideStartFrame;
				}
				
				if (exitTransition != null) {  
					CustomTransition.ExitingObjectMovement exitingMoving = exitTransition.getExitingMovement();
					if (exitingMoving == CustomTransition.ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS) {
						// Extends the motion through the overlap, so the image keeps moving while
						// the next slide covers it.
						movementEndMs = slideStartFrame + slideDurationMs;
					}
				}
				
				// A motion window of 800 ms or less adds no keyframes and leaves
				// finalOffsetAmplitude null, so the object stays still.
				if ((movementEndMs - movementStartMs) > 800) {
					if (isVideo) {
						// Videos are neither zoomed nor shifted; the zero amplitude still sends
						// them through the offset block, which yields zero offsets.
						finalOffsetAmplitude = 0f;
						endScale = 1f;
					} else {
						finalOffsetAmplitude = 0.02f;
						
						if (slide.getPanAndZoomCenterX() != -1f) {
							float dx = slide.getPanAndZoomCenterX() - 0.5f;
							float dy = slide.getPanAndZoomCenterY() - 0.5f;
							float distanceFromMidPoint = (float)Math.hypot(dx, dy);
							
							float distanceTop = (float)Math.sqrt(0.5);
							float distanceBottom = 0.0f;
							
							// Zoom grows with the chosen center's distance from the middle: 1.1 at
							// the middle and 1.5 at a corner (distance sqrt(0.5)). This gives the
							// clamp below room to reach off-center points.
							endScale = Range2F.remap(distanceBottom, distanceTop, distanceFromMidPoint, 1.1f, 1.5f);
							angle = 0f;
						} else {
							// With no chosen center, the drift direction is a random angle over
							// the full circle.
							angle = random.nextFloat() * (float)(Math.PI * 2);
							endScale = 1.08f;
						}
					}
					// Scale holds at 1 from just after movement start and eases to endScale by
					// movement end.
					object.addScaleXKeyframe(movementStartMs+1, startScale);
					object.addScaleXKeyframeWithInterpolator(movementEndMs, endScale, interpolator);
				}
			}
			

			// Runs for every slide, so slides without motion get the range 1 to 1.
			object.setScaleXRange(startScale, endScale);
			
			
			if (finalOffsetAmplitude != null) {
				float fx, fy;
				
				//apply offset
				if (slide.getPanAndZoomCenterX() == -1f) {
					if (finalOffsetAmplitude == 0f) {
						fx = 0f;
					} else {
						fx = finalOffsetAmplitude * MathF.cos(angle);
					}
					
					if (finalOffsetAmplitude == 0f) {
						fy = 0f;
					} else {
						fy = finalOffsetAmplitude * MathF.sin(angle);
					}
					
					// Random drift is shrunk along the longer axis so it covers a similar distance
					// on screen; at a ratio of 16/9 and angle 0, fx is 0.02 / 1.78, about 0.011.
					if (aspectRatio < 1f) {
						fy = fy * aspectRatio;
					} else if (aspectRatio > 1f) {
						fx = fx / aspectRatio;
					}
				} else {
					float panCenterX = slide.getPanAndZoomCenterX();
					float panCenterY = slide.getPanAndZoomCenterY();
					panCenterX = clampPanCenter(panCenterX, endScale);
					panCenterY = clampPanCenter(panCenterY, endScale);
					// Maps the 0..1 center onto the -1..1 position space, with y flipped and
					// divided by the aspect ratio; the clampPanCenter example (x center 0.9 at
					// scale 1.5 returns 0.25) gives fx -0.5.
					fx = (panCenterX * 2f) - 1f;
					fy = -((panCenterY * 2f) - 1f) / aspectRatio;
				}
				
				// Position starts at the center and eases to (fx, fy) over the same window as the
				// scale.
				object.setPositionRange(0f, 0f, fx, fy);
				object.addPositionKeyframe(movementStartMs+1, 0f, 0f);
				object.addPositionKeyframeWithInterpolator(movementEndMs, fx, fy, interpolator);
			}
			
			SlideTitle title = slide.getTitle();
			if (title != null) {
				TitleGenerators titleGenerators = TitleGenerators.getInstance();
				TitleGenerator generator = titleGenerators.getByName(title.getStyleId());
				// Multiplier 13 instead of 17 gives the title a different seed from the slide's
				// random.
				Random titleRandom = new Random(slide.getBackground().getPath().hashCode() + slide.getDurationMs() * 13);
				TitleGeneratorContext titleGeneratorContext = new TitleGeneratorContext(title, slideshow.getThemeColor(), titleRandom);
				
				// The title runs from movement start to the end of the slide's own duration: start
				// 5000, own duration 3000 and transition 500 give a start of 5500 and a length of
				// 2500.
				generator.animate(context.getContext(), movieScript, movementStartMs, slideTiming.durationsMs[i] - (movementStartMs - slideStartFrame), titleGeneratorContext);
			}
			
			// The next slide starts when this slide's own duration ends; the overlap is not added,
			// and that is what makes the two slides overlap.
			slideStartFrame += slideTiming.durationsMs[i];
			prevObject = object;
		}
		
		return movieScript;
	}

	@Override
	public int getTotalDurationMs(Slideshow slideshow) {
		// Sums own durations only, because each overlap already falls inside the next slide's time
		// and video slides count their shortened length; an empty slideshow gives 0.
		SlideTiming slideTiming = new SlideTiming(slideshow);
		
		float duration = 0f;
		for (int i=0; i<slideshow.size(); i++) {
			duration += slideTiming.durationsMs[i];
		}
		return (int)duration;
	}
}
