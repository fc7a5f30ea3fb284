/*
 * Media helpers keyed on file paths: MIME type from the file extension, video detection from that
 * type, and video dimensions read from a decoded frame.
 */
package com.ixneren.common.android;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import com.ixneren.common.FileUtil;

public class MediaUtil {

	private static final String tag = "MediaUtil";

	public static String getMimeType(String filename) {
		String extension = FileUtil.getExtension(filename).toLowerCase();
		
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		// Returns null for an extension the map does not know.
		return myMime.getMimeTypeFromExtension(extension);
	}
	
	public static Point getVideoSize(String videoFile) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Point ret = new Point(0, 0);
		
		try {
			retriever.setDataSource(videoFile);
			Bitmap image = retriever.getFrameAtTime();
			
			int height = image.getHeight();
			int width = image.getWidth();
			
			ret = new Point(width, height);
		} catch (Throwable e) {
			Log.logTrace(tag, "can't get video size for: " + videoFile);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				Log.logTrace(tag, "can't release retriever for: " + videoFile);
			}
		}
		
		return ret;
	}
	
	public static boolean isVideo(String filename) {
		String type = getMimeType(filename);
		// A null type for an unknown extension gives false.
		return (type!=null && type.startsWith("video/"));
	}
}
