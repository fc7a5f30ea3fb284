/*
 * Holds what a director needs while building one script: the Android context, the slideshow, the
 * movie scale and a seed prefix. It provides a lazily created Random seeded from the prefix and
 * the slideshow's sound and animation ids. It also keeps per-image video providers registered by
 * callers, creates bitmap providers for slide images, and builds the outline path used for an
 * image border.
 */
package com.ixneren.slideshow.moviestyle;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;

import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlVideoProvider;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.SlideshowRenderer;
import com.ixneren.slideshow.model.Slideshow;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DirectorContext {
	private String seedPrefix;
	private Context context;
	private Slideshow slideshow;
	private float scale;

	/**
	 * Created on first use by getRandom and then shared, so each draw advances the same sequence.
	 */
	private Random random = null;
	/**
	 * Reused by createImagePath for the mirror transform; it is reset before each use.
	 */
	private Matrix matrix = new Matrix();
	Map<Integer, GlVideoProvider> providers = new HashMap<Integer, GlVideoProvider>();
	
	public DirectorContext(Context context, Slideshow slideshow, String seedPrefix, float movieScale) {
		this.context = context;
		this.slideshow = slideshow;
		this.seedPrefix = seedPrefix;
		this.scale = movieScale;
	}
	
	public Context getContext() {
		return context;
	}

	public String getSeedPrefix() {
		return seedPrefix;
	}
	
	protected Path createImagePath(Image image, BitmapProvider bitmapProvider) {
		float borderWidth = SlideshowRenderer.getBorderWidthPixels(image, 100f);
		// No border means no outline; callers receive null.
		if (borderWidth<=0f) {
			return null;
		}
		Crop crop = image.getCrop();
		
		Path path = new Path();
		if (crop == null) {
			float ar = bitmapProvider.getAspectRatio(context);
			// Without a crop the outline is the whole image centered at the origin and one unit
			// wide: an aspect ratio of 1.5 gives y from -0.333 to 0.333.
			float maxY = 0.5f / ar;
			path.moveTo(-0.5f, -maxY);
			path.lineTo(0.5f, -maxY);
			path.lineTo(0.5f, maxY);
			path.lineTo(-0.5f, maxY);
			path.close();
		} else {
			crop.getGeneralPath().writeToPath(path);
			
			if (image.isMirrored()) {
				// A mirrored image flips its crop outline horizontally by scaling x by -1.
				matrix.reset();
				matrix.postScale(-1f, 1f);
				path.transform(matrix);
			}
		}
		return path;
	}

	public float getScale() {
		return scale;
	}

	public float randomInRange(float min, float max) {
		float f = getRandom().nextFloat();
		// Maps the draw from the 0..1 range onto min..max.
		return Range2F.remap(0f, 1f, f, min, max);
	}

	public Random getRandom() {
		if (random == null) {
			// The same prefix, sound id and animation id give the same seed, so a rerender repeats
			// its random choices.
			String seedString = seedPrefix + "_" + slideshow.getSoundId() + "_" + slideshow.getAnimationId();
			random = new Random();
			random.setSeed(seedString.hashCode());
		}
		return random;
	}
	
	int getMinSlideDurationMs() {
		// An empty slideshow returns Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		for (int i=0; i<slideshow.size(); i++) {
			min = Math.min(min, getSlideDurationMs(i));
		}
		return min;
	}
	
	public int getSlideDurationMs(int slideIndex) {
		return slideshow.getSlideDurationMs(slideIndex);
	}

	public GlVideoProvider getVideoProvider(int imageIndex) {
		// Returns null when no provider was put for that image index.
		return providers.get(Integer.valueOf(imageIndex));
	}

	public Slideshow getSlideshow() {
		return slideshow;
	}

	BitmapProvider createBitmapProvider(int slideIndex, int imageIndex) {
		return new SlideTopBitmapProvider(slideshow, seedPrefix, slideIndex, imageIndex);
	}

	public void putVideoProvider(int imageIndex, GlVideoProvider videoProvider) {
		providers.put(Integer.valueOf(imageIndex), videoProvider);
	}
}
