/*
 * Renders a whole slide, or the slideshow's overlay slide, into one bitmap and keeps it until it
 * is released. loadBitmap picks the slide and reduces the requested width on low-memory devices.
 * It then fits the width to the slideshow's aspect ratio within 2048 and asks SlideshowRenderer
 * for the background and floating images, leaving out animated stickers and titles. An
 * out-of-memory result triggers one retry at three quarters of the width. The visibility flags
 * must be set before loading, because a loaded bitmap is returned as is until release clears it.
 */
package com.ixneren.slideshow.moviestyle;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.ImageLoadResult;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.AspectRatio;
import com.ixneren.slideshow.Files;
import com.ixneren.slideshow.SlideshowRenderer;
import com.ixneren.slideshow.SlideshowRenderer.AnimatedStickerVisibility;
import com.ixneren.slideshow.SlideshowRenderer.BackgroundImageVisibility;
import com.ixneren.slideshow.SlideshowRenderer.FloatingImageVisibility;
import com.ixneren.slideshow.SlideshowRenderer.TitleVisibility;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;

public class SlideBitmapProvider extends BitmapProvider{

	private static final String TAG = SlideBitmapProvider.class.getSimpleName();
	
	private Slideshow slideshow;
	private String contentId;
	private String cacheKey;
	private int slidePosition;
	private Bitmap bitmap;
	private boolean floatingVisible = true;
	private boolean backgroundVisible = true;
	
	/**
	 * Caps size at dimensionSize and also keeps size / ratio within it. With ratio 0.5625 and size
	 * 1500, 1500 / 0.5625 is about 2667, which is above 2048, so size becomes 1152.
	 */
	private int fitSize(int size, AspectRatio ratio, int dimensionSize) {
		size = Math.min(dimensionSize, size);
		float ratioValue = ratio.getRatio();
		if (size / ratioValue > dimensionSize) {
			size = (int) (ratioValue * dimensionSize);
		}
		return size;
	}
	
	/**
	 * Zero means the factor has not been computed yet; once set, it is reused for the rest of the
	 * process.
	 */
	private static float memoryScale;
	
	@SuppressLint("NewApi")
	private static float computeMemoryScale(Context context) {
		if (memoryScale != 0) {
			return memoryScale;
		}
		
		memoryScale = 1;
		if (Build.VERSION.SDK_INT < 11) {//HONEYCOMB 
			memoryScale = 0.6f;
		} else if (Build.VERSION.SDK_INT < 16) {//JELLY_BEAN
			memoryScale = 0.8f;
		} else {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			long total = mi.totalMem;
			int totalMb = (int)(total / 1024 / 1024);
			if (totalMb <= 512) {
				memoryScale = 0.6f;
			} else if (totalMb <= 1024) {
				memoryScale = 0.8f;
			}
		}
		return memoryScale;
	}
	
	public SlideBitmapProvider(Slideshow slideshow, String contentId, int slidePosition) {
		// Accepts OVERLAY_SLIDE_INDEX and any regular position below the slide count. The key
		// combines the content id and the position, so each slide of each slideshow is cached
		// separately.
		if (slidePosition < Slideshow.OVERLAY_SLIDE_INDEX || slidePosition >= slideshow.size()) {
			throw new IllegalArgumentException("Bad slide position " + slidePosition + " should be 0-" + (slideshow.size() -1));
		}
		
		this.slideshow = slideshow;
		this.contentId = contentId;
		this.slidePosition = slidePosition;
		this.cacheKey = "slide:" + contentId + ":" + slidePosition;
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
		AspectRatio ratio = AspectRatio.fromId(slideshow.getAspectRatioId());
		return ratio.getRatio();
	}

	@Override
	public boolean isLoaded() {
		return (bitmap != null);
	}

	@Override
	public synchronized Bitmap loadBitmap(Context context, int width, int height) {
		if (bitmap != null) {
			return bitmap;
		}
		
		boolean needRetry = false;
	
		Slide slide;
		if (slidePosition == Slideshow.OVERLAY_SLIDE_INDEX) {
			slide = slideshow.getOverlaySlide();
		} else {
			slidePosition = Range2F.clampInt(slidePosition, 0, slideshow.size() - 1);
			slide = slideshow.getSlide(slidePosition);
		}
		
		String slideshowDir = Files.getSlideshowDir(context, contentId);
		
		// Only requests wider than 640 are reduced; for example, 1080 on a 1 GB device becomes 864
		// before fitting.
		if (width > 640) {
			width = (int) (width * computeMemoryScale(context));
		}
		AspectRatio ratio = AspectRatio.fromId(slideshow.getAspectRatioId());
		width = fitSize(width, ratio, 2048);
		try {
			BackgroundImageVisibility backgroundVisibility = backgroundVisible ? BackgroundImageVisibility.SHOW : BackgroundImageVisibility.DO_NOT_SHOW;
			FloatingImageVisibility floatingImageVisibility = floatingVisible ? FloatingImageVisibility.SHOW : FloatingImageVisibility.DO_NOT_SHOW;
			AnimatedStickerVisibility animatedStickerVisibility = AnimatedStickerVisibility.DO_NOT_SHOW;
			TitleVisibility titleVisibility = TitleVisibility.DO_NOT_SHOW; 
			
			ImageLoadResult image = SlideshowRenderer.renderSlide(context,
					slideshowDir, slide, width, ratio, 
					backgroundVisibility, floatingImageVisibility, animatedStickerVisibility, titleVisibility, 
					0, slideshow.getThemeColor());
			if (image.isFailed()) {
				MediaLoadFailureReason failureReason = image.getFailureReason();
				// Only an out-of-memory result is retried; any other failure records its reason,
				// and the method returns null.
				if (failureReason == MediaLoadFailureReason.OUT_OF_MEMORY) {
					needRetry = true;
				} else {
					setLoadFailureReason(failureReason);
				}
			} else {
				bitmap = image.getBitmap();
			}
		} catch (OutOfMemoryError e) {
			Log.logWarningWithThrowable(TAG, "got oom: ", e);
			needRetry = true;
		}
		
		if (needRetry) {
			float newScale = 0.75f;
			// The compound assignment truncates to an int, so 864 becomes 648.
			width *= newScale;
			try {
				ImageLoadResult image = SlideshowRenderer.renderSlide(
						context,
						slideshowDir,
						slide,
						width,
						ratio,
						backgroundVisible ? BackgroundImageVisibility.SHOW
								: BackgroundImageVisibility.DO_NOT_SHOW,
						floatingVisible ? FloatingImageVisibility.SHOW
								: FloatingImageVisibility.DO_NOT_SHOW,
						AnimatedStickerVisibility.DO_NOT_SHOW,
						TitleVisibility.DO_NOT_SHOW,
						0,
						slideshow.getThemeColor());
				if (image.isFailed()) {
					setLoadFailureReason(image.getFailureReason());
				} else {
					bitmap = image.getBitmap();
				}
			} catch (OutOfMemoryError e) {
				Log.logWarningWithThrowable(TAG, "got oom on retry: ", e);
				// A second failure leaves bitmap null, so isLoaded stays false and the recorded
				// reason is available to callers.
				setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
			}
		}
		
		return bitmap;
	}

	@Override
	public void release(Context context) {
		if (bitmap != null) {
			// Recycles and clears the bitmap, so a later loadBitmap renders the slide again.
			bitmap.recycle();
			bitmap = null;
		}
	}

	public SlideBitmapProvider copy() {
		// The copy hides the background, and its floatingVisible starts at the default of true
		// whatever this instance has set.
		SlideBitmapProvider copy =  new SlideBitmapProvider(slideshow, contentId, slidePosition);
		copy.setBackgroundVisible(false);
		return copy;
	}
	
	public boolean isFloatingVisible() {
		return floatingVisible;
	}
	
	public boolean hasTopImages() {
		Slide slide = slideshow.getSlide(slidePosition);
		return ((slide.getTopImages() != null) && (!slide.getTopImages().isEmpty()));
	}
	
	public void setBackgroundVisible(boolean backgroundVisible) {
		this.backgroundVisible = backgroundVisible;
	}
	
	public void setFloatingVisible(boolean floatingVisible) {
		this.floatingVisible = floatingVisible;
	}
}
