/*
 * Loads collage images as bitmaps, turning the collage's own path forms into something Android can
 * decode. Paths starting with "sticker:" are decoded from an app resource or a sticker file, or
 * looked up through a StickerProvider when the reference is neither, and those results are not
 * cached. Other paths are resolved against the project root, downsampled by a computed sample size
 * and kept in one static memory cache shared by every call.
 */
package com.ixneren.common.android.collagemaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.bitmaps.BitmapMemoryCache;
import com.ixneren.common.android.collagemaker.model.StickerProvider;
import com.ixneren.common.android.media.ImageLoadResult;
import com.ixneren.common.android.media.model.AssetUri;

public abstract class ImageLoader {

	/**
	 * Shared by all loads, sized with a 0.25 fraction passed to BitmapMemoryCache, and keyed by
	 * resolved path plus sample size.
	 */
	private static BitmapMemoryCache memoryCache = BitmapMemoryCache.fromMemoryFraction(0.25);
	
	/**
	 * Only the "file:" prefix is rewritten: "file:img/a.jpg" with root "/p" gives "/p/img/a.jpg",
	 * and any other path comes back unchanged. A null filePath throws NullPointerException.
	 */
	public static String resolveFilePath(String filePath, String projectRoot) {
		if (filePath.startsWith("file:")) {
			String relativePath = filePath.substring("file:".length());
			return projectRoot + "/" + relativePath;
		}
		return filePath;
	}
	
	public static Point getImageSize(String url, String projectRoot) {
		String filePath = resolveFilePath(url, projectRoot);
		return com.ixneren.common.android.media.ImageLoader.getImageSize(filePath);
	}
	
	public static Bitmap loadBitmap(Context context, String filePath, int maxWidth, float maxMemoryFactor, String projectRoot, StickerProvider stickerProvider) {
		Bitmap bitmap = null;
		if (filePath.startsWith("sticker:")) {
			String stickerId = filePath.substring("sticker:".length());
			AssetUri assetUri = AssetUri.fromString(stickerId);
			if (assetUri.isFromResources()) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), assetUri.getResourceId(context));
			} else if (assetUri.isExternal()) {
				bitmap = BitmapFactory.decodeFile(Files.getStickerPath(context, assetUri));
			} else {
				// look the sticker up by its id
				assetUri = stickerProvider.findSticker(context, stickerId);
				if (assetUri == null) {
					HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException(stickerId + " is supposedly a stickerid ,but it couldn't be found"));
					return null;
				}
				// a downloaded pack's sticker is a file, a pre-installed one a resource
				bitmap = assetUri.isExternal() ? BitmapFactory.decodeFile(Files.getStickerPath(context, assetUri))
						: BitmapFactory.decodeResource(context.getResources(), assetUri.getResourceId(context));
			}
		} else {
			if (filePath.startsWith("file:")) {
				String relativePath = filePath.substring("file:".length());
				filePath = projectRoot + "/" + relativePath;
			}
			final int sampleSize = com.ixneren.common.android.media.ImageLoader.calculateSampleSize(filePath, maxWidth, maxMemoryFactor);
			// Putting the sample size in the key lets one file be cached once per downsampling
			// level, e.g. "/p/img/a.jpg:2".
			final String cacheKey = filePath + ":" + sampleSize;
			Bitmap cachedBitmap = memoryCache.get(cacheKey);
			// A cached bitmap that has been recycled can no longer be drawn, so the code falls
			// through to a fresh decode.
			if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
				return cachedBitmap;
			}
			bitmap = BitmapHelper.loadBitmapWithRetries(filePath, sampleSize, 4);
			if (bitmap != null) {
				memoryCache.putIfMissing(cacheKey, bitmap);
			}
		}
		return bitmap;
	}
	
	public static ImageLoadResult loadImageResult(Context context, String filePath, int maxMemoryFactor) {
		return com.ixneren.common.android.media.ImageLoader.loadImage(context, filePath, maxMemoryFactor);
	}
}
