package com.ixneren.slideshow;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.ixneren.common.android.HandledExceptionLoggerFactory;

import java.io.IOException;

/**
 * A video thumbnail generator
 *
 */
public class VideoThumbnailGenerator {
	/**
	 * A kind of MINI_KIND caps the longer side at 512; MICRO_KIND gives a 96x96 centre crop; other
	 * values keep the full frame. Returns null on any failure.
	 */
	public static Bitmap generateThumbnail(String filePath, int kind, int offsetMs) {
		Bitmap videoFrameBitmap = null;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The 1000L keeps microseconds in long; as an int, offsets past about 35 minutes would
			// overflow.
			retriever.setDataSource(filePath);

			//Get video frame takes time in microsec
			videoFrameBitmap = retriever.getFrameAtTime(offsetMs * 1000L);
		} catch (RuntimeException e) {
			HandledExceptionLoggerFactory.getLogger().logException(e);
		} finally {
			// Released in finally even on failure; errors from release are swallowed.
			try {
				retriever.release();
			} catch (RuntimeException | IOException e) {
				//ignore
			}
		}

		if(videoFrameBitmap == null) { //failed 
			return null;
		}

		if(kind == MediaStore.Video.Thumbnails.MINI_KIND) {
			int w = videoFrameBitmap.getWidth();
			int h = videoFrameBitmap.getHeight();

			int maxDimension = Math.max(w, h);

			// scale the longer side to 512
			if(maxDimension > 512) {
				// Example: 1920x1080 gives scale 0.2667, so 512x288.
				float scale = 512.0f / maxDimension;
				videoFrameBitmap = Bitmap.createScaledBitmap(videoFrameBitmap, Math.round(w * scale), Math.round(h * scale), true);
			}
		} else if (kind == MediaStore.Video.Thumbnails.MICRO_KIND) {
			// OPTIONS_RECYCLE_INPUT recycles the full frame once it is cropped.
			videoFrameBitmap = ThumbnailUtils.extractThumbnail(videoFrameBitmap, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}

		return videoFrameBitmap;
	}

}
