/*
 * Builds a movie script in which each slide's background slides across the frame, and each top
 * image flies in from the right, settles, then leaves to the left. Two passes over the slideshow
 * share segmentDurationMs and both start startTime at zero, so a slide's background, images and
 * title line up in time. The first pass adds background objects that span two segments each. The
 * second pass adds two objects per image plus an optional title animation. Animated stickers get
 * no objects in this style.
 */
package com.ixneren.slideshow.moviestyle;

import android.graphics.Path;
import android.view.animation.DecelerateInterpolator;

import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.PathBitmapProvider;
import com.ixneren.slideshow.ScriptUtil;
import com.ixneren.slideshow.SlideshowRenderer;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.moviestyle.title.TitleGenerator;
import com.ixneren.slideshow.moviestyle.title.TitleGeneratorContext;
import com.ixneren.slideshow.moviestyle.title.TitleGenerators;

import java.util.Random;

/**
 * Director for the sliding layout; it has no fields, and each createMovieScript call builds and
 * returns a new script.
 */
public class Slider extends Director {
	@Override
	public GlAnimatedMovieScript createMovieScript(DirectorContext context) {
		float scale = context.getScale();
		GlAnimatedMovieScript script = new GlAnimatedMovieScript(context.getScale());
		Slideshow slideshow = context.getSlideshow();
		int numImages = slideshow.size();

		// Each slide spans two segments and the next starts one segment later, so n slides need
		// n + 1 segments. For example, 10000 ms and 4 slides give 2000 ms, and the last slide
		// ends at 5 * 2000 = 10000.
		int segmentDurationMs = (int) ((float) SlideshowRenderer.getTotalDurationMs(slideshow) / (numImages + 1));


		// Start time of the current slide; it advances by one segment per slide, so neighbouring
		// slides overlap by one segment.
		int startTime = 0;

		for (int slideIndex = 0; slideIndex < slideshow.size(); slideIndex++) {
			GlScriptObject slideObject = ScriptUtil.createSlideObjectWithOptions(script, context, slideIndex, startTime, segmentDurationMs * 2, false);
			// Over its two segments the background travels from x 2 to x -2 with y fixed at 0, so
			// it enters while the previous slide leaves and exits while the next one enters.
			slideObject.setPositionRange(2f, 0f, -2f, 0f);
			slideObject.setScaleX(1f);

			startTime += segmentDurationMs;
		}
		DecelerateInterpolator interpolator = new DecelerateInterpolator();

		// Reset so the image and title timing of each slide matches its background from the first
		// pass.
		startTime = 0;
		for (int slideIndex = 0; slideIndex < slideshow.size(); slideIndex++) {
			Slide slide = slideshow.getSlide(slideIndex);
			for (int imageIndex = 0; imageIndex < slide.getTopImages().size(); imageIndex++) {
				Image image = slide.getTopImages().get(imageIndex);
				// Animated stickers are skipped entirely, so they get neither an object nor a
				// border here.
				if (image.getType() == Image.TYPE_ANIMATED_STICKER) {
					continue;
				}

				BitmapProvider provider = context.createBitmapProvider(slideIndex, imageIndex);

				// The path can be null; a border object is added only when it exists.
				Path imagePath = context.createImagePath(image, provider);

				float centerX = image.getCenterXRatio();
				float centerY = image.getCenterYRatio();

				float firstScaleX = image.getWidthRatio();
				float firstRotateZ = image.getRotate();

				// The end values keep the image's own width and rotation, and only the start
				// values get jitter, so every image settles exactly on its layout.
				float secondScaleX = firstScaleX;
				float secondRotateZ = firstRotateZ;

				// The start is 2 units right of the final center in layout ratio space, before
				// conversion to clip coordinates.
				float firstPosX = centerX + 2f;
				float firstPosY = centerY;

				float secondPosX = centerX;
				float secondPosY = centerY;


				//add jitter to the starting position, scale and rotation:
				firstPosX += context.randomInRange(-0.2f, 0.2f);
				firstPosY += context.randomInRange(-0.2f, 0.2f);

				// Only the start width is jittered, by up to 0.05 either way; for example, a width
				// of 0.5 starts between 0.45 and 0.55 and decelerates to 0.5.
				firstScaleX += context.randomInRange(-0.05f, 0.05f);

				// The start rotation is up to 30 off the image's own rotation in either direction.
				firstRotateZ += context.randomInRange(-30f, 30f);


				// X uses the plain conversion while Y is converted with the scale, the same
				// pairing used for the final position.
				float movieFirstPosX = GlAnimatedMovieScriptUtil.toClipCoordinateX(firstPosX);
				float movieSecondPosX = GlAnimatedMovieScriptUtil.toClipCoordinateX(secondPosX);
				float movieFirstPosY = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(firstPosY, scale);
				float movieSecondPosY = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(secondPosY, scale);

				// First phase, in the slide's first segment: the image decelerates from the
				// jittered start to its layout position.
				GlScriptBitmapObject firstSlide = script.addBitmap(provider, startTime, segmentDurationMs);

				firstSlide.setPositionRangeWithInterpolator(
						movieFirstPosX, movieFirstPosY, movieSecondPosX, movieSecondPosY, interpolator
				);
				firstSlide.setScaleXRange(firstScaleX, secondScaleX);
				firstSlide.setRotationZRange(firstRotateZ, secondRotateZ);
				firstSlide.setFlipped(image.isMirrored());
				firstSlide.markPrepared();

				if (imagePath != null) {
					// The border shares the image path and timing and is a child of the image
					// object, so it follows the image's motion.
					PathBitmapProvider imageBorder = new PathBitmapProvider(
							imagePath, 1f, 0,
							SlideshowRenderer.getBorderColorOrDefault(image),
							SlideshowRenderer.getBorderWidthPixels(image, 2f));
					firstSlide.addChild(script.addBitmap(imageBorder, startTime, segmentDurationMs));
				}

				// Second phase, in the next segment: the image holds its final scale and rotation
				// and moves 2 units left, leaving with its background.
				GlScriptObject slide2 = script.addBitmap(provider, startTime + segmentDurationMs, segmentDurationMs);

				slide2.setPositionRange(movieSecondPosX, movieSecondPosY, movieSecondPosX - 2f, movieSecondPosY);
				slide2.setScaleX(secondScaleX);
				slide2.setRotationZ(secondRotateZ);
				slide2.setFlipped(image.isMirrored());

				if (imagePath != null) {
					PathBitmapProvider imageBorder = new PathBitmapProvider(
							imagePath, scale, 0,
							SlideshowRenderer.getBorderColorOrDefault(image),
							SlideshowRenderer.getBorderWidthPixels(image, 1f));
					slide2.addChild(script.addBitmap(imageBorder, startTime + segmentDurationMs, segmentDurationMs));
				}
			}

			SlideTitle title = slide.getTitle();
			if (title != null) {
				TitleGenerator titleGenerator = TitleGenerators.getInstance().getByName(title.getStyleId());
				// The seed comes from the background path hash and the slide duration, so the same
				// slide gets the same title randomness on every render; int overflow only wraps.
				Random titleRandom = new Random(slide.getBackground().getPath().hashCode() + slide.getDurationMs() * 13);
				TitleGeneratorContext titleGeneratorContext = new TitleGeneratorContext(title, slideshow.getThemeColor(), titleRandom);
				// The title animates over half a segment, starting when the slide starts.
				titleGenerator.animate(context.getContext(), script, startTime, segmentDurationMs / 2, titleGeneratorContext);
			}

			startTime += segmentDurationMs;
		}

		return script;
	}
}
