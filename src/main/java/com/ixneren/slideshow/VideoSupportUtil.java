/*
 * Splits slide and image handling by file extension: video paths get thumbnails from
 * VideoThumbnailCache with an optional colour filter, and audio and aspect ratio from
 * VideoAttributesCache. Still images go to ImageLoader and EXIF rotation instead. isVideoPath is
 * the test the other checks build on. Errors reading a video are logged and turned into fallback
 * values rather than thrown.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.ixneren.common.ArrayUtil;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.ImageLoadResult;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.VideoAttributesCache;
import com.ixneren.common.android.video.VideoFilterFactory;
import com.ixneren.slideshow.model.Slide;

import java.io.IOException;

/**
 * A util class to hide some of the video support information
 * 
 */
public class VideoSupportUtil {

	/**
	 * A path such as clip.mp4 counts as video; any extension not listed here is treated as an
	 * image.
	 */
	private static String [] VIDEO_EXTENSIONS = new String[] {"mp4", "3gp", "webm", "mpeg"};
	
	/**
	 * Draws the source through a colour-matrix paint onto a new bitmap of the same size and
	 * config, leaving the source untouched; a null id, or one the factory has no matrix for,
	 * returns the input as is.
	 */
	private static Bitmap applyColorFilter(Bitmap bitmap, String filterId) {
		if (filterId == null) {
			return bitmap;
		}
		
		ColorMatrix colorMatrix = VideoFilterFactory.getFilterMatrix(filterId);
		if (colorMatrix == null) {
			return bitmap;
		}
		
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
		Paint paint = new Paint();
		paint.setColorFilter(colorFilter);
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		Canvas c = new Canvas(result);
		c.drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	static int getImageOrientation(String path) {
		if (isVideoPath(path)) {
			// Videos report no rotation, so EXIF data is read only for still images.
			return 0;
		}
		return BitmapHelper.getExifRotation(path);
	}

	static float getVideoAspectRatio(String videoPath) {
		try {
			return VideoAttributesCache.getInstance().getAspectRatio(videoPath);
		} catch (IOException e) {
			HandledExceptionLoggerFactory.getLogger().logException(e);
			// On a read failure the error is logged and a fixed ratio is returned so layout can
			// continue.
			return 0.75f; //TODO: better default value?
		}
	}

	/**
	 * False for image slides, and when the video can't be read.
	 */
	static boolean hasAudio(Slide slide) {
		if (!isVideoBackground(slide)) {
			return false;
		}
		try {
			// Uses the effective path, the same one isVideoPath just tested.
			return VideoAttributesCache.getInstance().hasAudio(slide.getBackground().getEffectivePath());
		} catch (IOException e) {
			HandledExceptionLoggerFactory.getLogger().logException(e);
			return false;
		}
	}

	static boolean isVideoBackground(Slide slide) {
		return isVideoPath(slide.getBackground().getEffectivePath());
	}

	public static boolean isVideoPath(String path) {
		// A null path is treated as not a video, which sends null-path images down the still-image
		// branch.
		if (path == null) {
			return false;
		}
		
		String extension = FileUtil.getExtension(path);
		return ArrayUtil.contains(VIDEO_EXTENSIONS, extension);
	}

	/**
	 * For videos, size and slideshowDir are not used; the thumbnail takes its filter from the image
	 * itself.
	 */
	static ImageLoadResult loadImage(Context context, Image image, int size, String slideshowDir) {
		if (isVideoPath(image.getEffectivePath())) {
			return loadVideoThumbnail(context, image);
		} else {
			return ImageLoader.loadImage(context, image.getEffectivePath(), size, slideshowDir);
		}
	}

	static ImageLoadResult loadVideoThumbnail(Context context, Image image) {
		Log.noOpWithMessage(image.getEffectivePath());
		ImageLoadResult result = VideoThumbnailCache.getThumbnail(context, image);
		// Failed results pass through unchanged, so the filter is only applied to a real bitmap.
		if (result.isFailed()) {
			return result;
		}
		
		// The filter is applied after the cache lookup, so the cached thumbnail stays unfiltered
		// and one entry serves every filter choice.
		Bitmap bitmap = applyColorFilter(result.getBitmap(), image.getFilterId());
		return new ImageLoadResult(bitmap);
	}

	static void removeVideoThumbnail(Context context, Image image) {
		// Removes both the in-memory and the on-disk copy for this image's path and offset.
		VideoThumbnailCache.evictThumbnail(context, image);
	}
}
