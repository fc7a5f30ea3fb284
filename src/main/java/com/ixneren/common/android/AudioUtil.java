/*
 * Reads a media file's duration in milliseconds as an int, using MediaMetadataRetriever on the
 * name parsed as a Uri.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public class AudioUtil {
	
	public static int getDuration(Context context, String fileName) throws IOException {
		try {
			Uri uri = Uri.parse(fileName);
			Log.mustBeTrueWithMessage(uri != null, "["+fileName+"] yields a null uri");
			
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				mmr.setDataSource(context, uri);
				String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				return Integer.parseInt(duration);
			} finally {
				mmr.release();
			}
		} catch (Throwable e) {
			// Every Throwable from the block is rethrown as an IOException that wraps it,
			// including a null or non-numeric duration string.
			throw new IOException(e);
		}
	}
}
