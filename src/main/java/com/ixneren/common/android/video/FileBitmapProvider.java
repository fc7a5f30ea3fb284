/*
 * Loads a bitmap from a file path and keeps it until release. When raw files are supported and the
 * path is detected as one, the file is read as a raw bitmap and may be scaled down. Otherwise it
 * is decoded through BitmapHelper with an integer subsampling factor. On failure it records a load
 * failure reason and keeps an 8x8 placeholder, so the final return is never null. The aspect ratio
 * is cached and taken from the loaded bitmap or else from ImageAspectRatioCache.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.ImageAspectRatioCache;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.bitmaps.RawBitmapFile;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.math.MathF;

import java.io.File;
import java.io.IOException;

public class FileBitmapProvider extends BitmapProvider {
	private static final String TAG = "FileBitmapProvider";

	private String path;
	private Bitmap bitmap;
	private RawFile rawFile = RawFile.NOT_SUPPORTED;
	private Scale scale = Scale.MAY_SCALE_DOWW;
	/**
	 * Zero means the aspect ratio has not been computed yet.
	 */
	private float aspectRatio = 0;
	private String key;
	
	public enum RawFile {SUPPORTED, NOT_SUPPORTED};
	public enum Scale { MAY_SCALE_DOWW, KEEP_ORIGINAL_SIZE };

	public FileBitmapProvider(String path) {
		this(path, RawFile.NOT_SUPPORTED, Scale.MAY_SCALE_DOWW);
	}
	
	public FileBitmapProvider(String path, RawFile rawFile, Scale scale) {
		this.path=path;
		this.rawFile = rawFile;
		this.scale = scale;
		// The key includes the raw and scale modes, so the same path loaded in different modes is
		// never shared. Example: "file:/a.jpg;NOT_SUPPORTED;MAY_SCALE_DOWW".
		this.key = "file:" + this.path + ";" + this.rawFile + ";"+ this.scale;
	}
	
	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	
	@Override
	public float getAspectRatio(Context c) {		
		// A computed ratio of exactly 0 would not be cached and is looked up again on every call.
		if (aspectRatio != 0) {
			return aspectRatio;
		}
		
		if( bitmap != null ) {
			aspectRatio =  (float)(bitmap.getWidth()) / bitmap.getHeight();
			return aspectRatio;
		}

		aspectRatio = ImageAspectRatioCache.getAspectRatio(path);
		return aspectRatio;
	}
	
	@Override
	public boolean isLoaded() {
		return bitmap != null;
	}

	@Override
	public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
		// Locking on this provider makes concurrent callers share a single load.
		synchronized (this) {
			if (bitmap == null) {
				boolean raw = false;

				if (rawFile == RawFile.SUPPORTED) {
					try {
						// A path ending in "rbf" is treated as raw without reading the file. If
						// the check throws, raw stays false and the normal decode below is still
						// attempted.
						raw = path.endsWith("rbf") || RawBitmapFile.isRawBitmapFile(path);
					} catch (IOException e) {
						Log.logError(TAG, "error: ", e);
						setLoadFailureReason(MediaLoadFailureReason.FILE_NOT_FOUND);
					}
				}

				if (raw) {
					try {
						bitmap = RawBitmapFile.readBitmap(path);
						if (scale == Scale.MAY_SCALE_DOWW) {
							// Integer ratios, clamped to at least 1, using the smaller one so
							// neither side drops below its maximum. Example: 4000x3000 with max
							// 1000x1000 gives 4 and 3, so factor 3 and 1333x1000.
							int factorW = Math.max(1, bitmap.getWidth() / maxWidth);
							int factorH = Math.max(1, bitmap.getHeight() / maxHeight);
							int factor = Math.min(factorW, factorH);

							if (factor > 1) {
								bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / factor, bitmap.getHeight() / factor, true);
							}
						}
					} catch (IOException e) {
						// If the out-of-memory error comes from scaling instead of reading, bitmap
						// keeps the unscaled raw bitmap.
						bitmap = null;
						Log.logWarning(TAG, "Bitmap (raw) load failed " + e);
						setLoadFailureReason(MediaLoadFailureReason.FILE_NOT_FOUND);
					} catch (OutOfMemoryError e) {
						setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
					}

				} else {
					Point imageSize = BitmapHelper.getImageSize(path);

					int factorW;
					int factorH;
					if (scale == Scale.MAY_SCALE_DOWW) {
						// Example: a 4000x3000 image with max 1000x1000 gives 4 and 3. The
						// minimum, 3, is used below.
						factorW = imageSize.x / maxWidth;
						factorH = imageSize.y / maxHeight;
					} else {
						// keep the loaded size within 2048 pixels
						factorW = MathF.ceilAwayFromZero(imageSize.x / 2048f);
						// Example: 5000x3000 gives 3 and 2. The maximum, 3, is used below, which
						// yields about 1666x1000.
						factorH = MathF.ceilAwayFromZero(imageSize.y / 2048f);
					}

					// The lower bound of 1 lets images smaller than the maximum, whose ratio is 0,
					// load at full size.
					int factor = MathF.maxInt(scale == Scale.KEEP_ORIGINAL_SIZE ? Math.max(factorW, factorH) : Math.min(factorW, factorH), 1);

					bitmap = BitmapHelper.loadBitmapWithRetries(path, factor, 3);
					if (bitmap == null) {
						File f = new File(path);
						// A file that exists but could not be decoded is reported as out of
						// memory; a missing path is reported as file not found.
						if (f.exists() && f.isFile()) {
							setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
						} else {
							setLoadFailureReason(MediaLoadFailureReason.FILE_NOT_FOUND);
						}
						Log.logWarning(TAG, "Bitmap load failed " + path + " reason:" + getLoadFailureReason());
					}
				}

				if (bitmap == null) {
					// The placeholder makes isLoaded true, so later calls return it without
					// retrying until release clears it.
					bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
				}
			}

			return bitmap;
		}
	}
	
	@Override	
	public void release(Context c) {
		// Only the reference is dropped, so the next loadBitmap reads the file again.
		if (bitmap != null) {
			bitmap = null;
		}
	}
}
