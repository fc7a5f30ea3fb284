/*
 * Keeps video frame thumbnails in two levels: a memory cache sized as a fraction of available
 * memory, backed by JPEG files in a subdirectory of the external cache directory. getThumbnail
 * tries memory, then disk, then extracts a fresh frame with VideoThumbnailGenerator and stores it
 * in both. The static fields are filled lazily by initCache. evictThumbnail and trimMemory act on
 * the same keys getThumbnail fills.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.bitmaps.BitmapMemoryCache;
import com.ixneren.common.android.media.ImageLoadResult;
import com.ixneren.common.android.media.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class VideoThumbnailCache {
	private static final String TAG = "VideoThumbnailCache";
	private static String cacheDir;
	private static BitmapMemoryCache memoryCache;

	private static String buildCacheKey(Image image) {
		// The offset is truncated to whole seconds, so offsets of 2000 ms and 2999 ms both give
		// the key "<hash>:2" and share one thumbnail.
		return "" + image.getEffectivePath().hashCode() + ":" + (image.getVideoOffsetMs()/1000);
	}
	
	private static void initCache(Context context) {
		synchronized (VideoThumbnailCache.class) {
			// The memory cache is capped at 0.05 of available memory.
			memoryCache = BitmapMemoryCache.fromMemoryFraction(0.05);

			cacheDir = FileUtil.joinPaths(context.getExternalCacheDir().getAbsolutePath(), "vtc");
			 FileUtil.makeDirectory(cacheDir, true);
		}
	}
	
	static ImageLoadResult getThumbnail(Context context, Image image) {
		// First use sets up both the memory cache and the disk directory.
		if (memoryCache == null) {
			initCache(context);
		}
		
		String cacheKey = buildCacheKey(image);
		
		String fileLog = FileUtil.getFileName(image.getEffectivePath());
		Bitmap bitmap = memoryCache.get(cacheKey);
		if (bitmap != null) {
			return new ImageLoadResult(bitmap);
		}
		
		File cacheFile = new File(cacheDir, cacheKey);
		if (cacheFile.exists()) {
			bitmap = BitmapHelper.loadBitmap(cacheFile.getAbsolutePath(), 1);

			if (bitmap != null) {
				memoryCache.putIfMissing(cacheKey, bitmap);
				return new ImageLoadResult(bitmap);
			} else {
				Log.logWarning(TAG, "Error loading thumbnail: Got null bitmap when trying to load from disk:" + fileLog + " name: " + cacheFile.getAbsolutePath());
				// An existing file that fails to decode is reported as out of memory, and the file
				// is left in place.
				return ImageLoadResult.outOfMemory;
			}
		}
		
		int videoOffsetSec = image.getVideoOffsetMs()/1000;
		String videoPath = image.getEffectivePath();
		// FULL_SCREEN_KIND is neither scaled nor cropped by the generator, so the full frame is kept.
		bitmap = VideoThumbnailGenerator.generateThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND, image.getVideoOffsetMs());
			
		if(bitmap == null) {
			ImageLoadResult reason;
			File videoFile = new File(videoPath);
			// When no frame comes back, a present regular file means decoding failed, reported as
			// out of memory; otherwise the video is reported missing.
			if (videoFile.exists() && videoFile.isFile()) {
				reason = ImageLoadResult.outOfMemory;
			} else {
				reason = ImageLoadResult.fileNotFound;
			}
			return reason;
		}

		// The bitmap goes into memory before the disk write, so the caller gets it even if saving
		// fails.
		memoryCache.putIfMissing(cacheKey, bitmap);				

		boolean saved = false;
		try (FileOutputStream fOut = new FileOutputStream(cacheFile)) {
			// JPEG at quality 70 keeps the disk copy small.
			saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
			fOut.flush();
		} catch (IOException e) {
			saved = false;
			Log.logWarning(TAG, "Failed to save the video thumbnail  " + cacheFile + " " + videoPath + ":"+videoOffsetSec + "  Reason:" + e);   
		}
		if (!saved) {
			// A partly written file is removed; left behind, the exists check above would find it
			// and fail to decode it on the next lookup.
			cacheFile.delete();
		}

		return new ImageLoadResult(bitmap);
	}

	static void trimMemory(int level) {
		// The level is ignored: every memory entry is dropped, while disk files stay for the next
		// lookup.
		Log.noOp();
		if (memoryCache != null) {
			memoryCache.clear();
		}
	}

	static void evictThumbnail(Context context, Image image) {
		String cacheKey = buildCacheKey(image);
		
		// Run before building the path so cacheDir is set even if no thumbnail has been requested
		// yet.
		initCache(context);
		if (memoryCache != null) {
			memoryCache.remove(cacheKey);
			FileUtil.deleteFile(FileUtil.joinPaths(cacheDir, cacheKey));
		}
	}
}
