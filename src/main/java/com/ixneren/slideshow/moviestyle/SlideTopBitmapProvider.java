/*
 * Supplies one top image of a slide as a bitmap, loaded from its path at twice the requested width
 * and cropped when the image has a crop. The cache key depends only on the image path and crop, so
 * providers for the same image and crop share a key even across different slides.
 */
package com.ixneren.slideshow.moviestyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.ixneren.common.android.ImageAspectRatioCache;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.slideshow.Files;
import com.ixneren.slideshow.ImageLoader;
import com.ixneren.slideshow.SlideshowRenderer;
import com.ixneren.slideshow.model.Slideshow;

public class SlideTopBitmapProvider extends BitmapProvider {

	private Slideshow slideshow;
	private String contentId;
	private String cacheKey;
	private int slideIndex;
	private int imageIndex;
	private Bitmap bitmap;
	
	public SlideTopBitmapProvider(Slideshow slideshow, String contentId, int slideIndex, int imageIndex) {
		this.slideshow = slideshow;
		this.contentId = contentId;
		this.slideIndex = slideIndex;
		this.imageIndex = imageIndex;
		Image topImage = slideshow.getSlide(slideIndex).getTopImages().get(imageIndex);
		this.cacheKey = "slide-image:" + topImage.getEffectivePath();
		if (topImage.hasCrop()) {
			this.cacheKey += "/" + topImage.getCrop().toString();
		}
	}
	
	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public String getKey() {
		return cacheKey;
	}

	@Override
	public float getAspectRatio(Context context) {
		if (bitmap != null) {
			return (float)bitmap.getWidth() / bitmap.getHeight();
		}
		
		// Without a loaded bitmap, the ratio comes from the crop bounds if there is a crop.
		// Otherwise it comes from the image itself.
		Image image = slideshow.getSlide(slideIndex).getTopImages().get(imageIndex);
		if (image.hasCrop()) {
			RectF bounds = image.getCrop().getGeneralPath().getBounds();
			return bounds.width() / bounds.height();
		}
		
		if (ImageLoader.isAssetPath(image.getEffectivePath()) || ImageLoader.isResourcePath(image.getEffectivePath())) {
			// Asset and resource images are loaded here and kept in bitmap, so a later loadBitmap
			// returns this bitmap instead of loading at the requested width.
			bitmap = ImageLoader.loadImage(context, image.getEffectivePath(), 0, 0f, null);
			return (float)bitmap.getWidth() / bitmap.getHeight();
		} else {
			return ImageAspectRatioCache.getAspectRatio(image.getEffectivePath());
		}
	}

	@Override
	public boolean isLoaded() {
		return (bitmap != null);
	}

	@Override
	public Bitmap loadBitmap(Context context, int width, int height) {
		if (bitmap != null) {
			return bitmap;
		}
		
		Image topImage = slideshow.getSlide(slideIndex).getTopImages().get(imageIndex);
		
		String slideshowDir = Files.getSlideshowDir(context, contentId);
		try {
			// The width is doubled before loading, so a request for 500 loads at 1000.
			bitmap = ImageLoader.loadImage(context, topImage.getEffectivePath(), width * 2, topImage.getWidthRatio(), slideshowDir);
			if (topImage.hasCrop()) {
				bitmap = SlideshowRenderer.cropBitmap(bitmap, topImage);
			}
		} catch (OutOfMemoryError e) {
			// On out of memory only the failure reason is recorded; the method still returns
			// bitmap as it stands.
			setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
		}
		return bitmap;
	}

	@Override
	public void release(Context context) {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

}
