/*
 * Writes a bitmap to a file path as JPEG at quality 100, closing the stream in a finally block so
 * it is released even when compression throws.
 */
package com.ixneren.photosuite.editor;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageExporter {
	private static Paint MAGIC_PAINT;
	private static Rect RECT1;
	private static Rect RECT2;
	
	static {
		MAGIC_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
		RECT1 = new Rect();
		RECT2 = new Rect();
	}
	
	/**
	 * Any existing file at path is overwritten, and an open failure throws before compression.
	 */
	public static void saveJpeg(String path, Bitmap bitmap) throws IOException {
		OutputStream oStream = null;
		try {
			oStream = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, oStream);
		} finally {
			if (oStream!=null) {
				oStream.close();
			}
		}
	}
}
