/*
 * Static helpers that decode, measure and reshape Android bitmaps. File loading splits on the
 * "rbf" suffix: those files go through RawBitmapFile, and all others go through BitmapFactory with
 * a retry loop that catches OutOfMemoryError, requests garbage collection and raises the sample
 * size. Resource helpers decode without density scaling, then redraw through a Matrix onto a new
 * ARGB_8888 canvas and recycle the source. Failures go to both Log and the HandledExceptionLogger
 * and mostly end in null or unknownSize.
 */
package com.ixneren.common.android;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;

import com.ixneren.common.IoUtil;
import com.ixneren.common.android.bitmaps.RawBitmapFile;
import com.ixneren.common.math.MathF;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapHelper {
	
	static final int UNKNOWN_COLOR = Color.argb(80, 0, 255, 0);
	static final int FOREGROUND_COLOR = Color.rgb(255, 142, 0);
	
	/**
	 * getImageSize returns this on failure, and every caller gets the same instance, so it must
	 * not be modified.
	 */
	public static final Point unknownSize = new Point(-1, -1);
	
	private static final String TAG = "ixneren.BitmapHelper";
	
	/**
	 * Picks the call by API level: allocation size from 19, byte count from 12, otherwise row
	 * bytes times height. A null bitmap gives 0.
	 */
	public static int getByteCount(Bitmap b) {
		if (b == null) return 0;
		
		int bytes = 0;
		final int sdk = Build.VERSION.SDK_INT;
		
		if (sdk >= 19) {
			bytes = b.getAllocationByteCount();
		} else if (sdk >= 12) {
			bytes = b.getByteCount();
		} else {
			bytes = b.getRowBytes() * b.getHeight();
		}
		return bytes;
	}
	
	/**
	 * Draws a white anti-aliased disk first, then draws src with SRC_IN so only pixels over the
	 * disk remain. The matrix moves src's centre to the origin, scales it and moves it to the
	 * canvas centre. For example, src 400x200 with size 100 gives 100/200 = 0.5 before
	 * MathF.minIntFloat with 3, so src becomes 200x100 and its left and right ends are cut off.
	 */
	public static Bitmap createCircleBitmap(Bitmap src, int size) {
		int min = Math.min(src.getWidth(), src.getHeight());
		
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		
		float middle = size * 0.5f;
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		paint.setColor(Color.WHITE);

		//circle
		canvas.drawCircle(middle, middle, middle, paint);
		
		Matrix m = new Matrix();
		m.postTranslate(-src.getWidth()/2, -src.getHeight()/2);
		
		float scale = MathF.minIntFloat(3, middle*2/Math.min(src.getWidth(), src.getHeight()));
		m.postScale(scale, scale);
		m.postTranslate(middle, middle);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		//circular image
		canvas.drawBitmap(src, m, paint);
		
		return out;
	}
	
	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees. A missing tag, any other value such
	 * as a mirrored orientation, or an unreadable file gives 0.
	 */
	public static int getExifRotation(String fileName) {
		int rotate = 0;
		try {
			final ExifInterface exif = new ExifInterface(fileName);
			final int attr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			switch (attr) {
			case  ExifInterface.ORIENTATION_ROTATE_90: {
				rotate = 90;
				break;
			}
			case  ExifInterface.ORIENTATION_ROTATE_180: {
				rotate = 180;
				break;
			}
			case  ExifInterface.ORIENTATION_ROTATE_270: {
				rotate = 270;
				break;
			}
			}
		} catch (IOException e) {
			// orientation could not be detected, treat the image as unrotated
		}
		return rotate;
	}
	
	public static Point getImageSize(String f) {
		HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
		
		if (f.endsWith("rbf")) {
			try {
				Point ret = RawBitmapFile.getBitmapDimensions(f);
				if (ret != null) return ret;
				
				logger.logMessage(TAG + ": RawBitmapFile.getBitmapDimensions returned null for: " + f);
				return unknownSize;
			}catch (IOException e) {
				logger.logMessage(TAG + ": Exception getting image size for rbf file: " + f);
				logger.logException(e);
				return unknownSize;
			}
		}
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f, options);

			// This line is reached even when BitmapFactory cannot read the file, so the point then
			// carries whatever outWidth and outHeight hold rather than unknownSize.
			return new Point(options.outWidth, options.outHeight);
		}catch (Throwable t) {
			logger.logMessage(TAG + ": Exception getting image size for: " + f);
			logger.logException(t);
		}
		return unknownSize;
	}

	/**
	 * Logs the failure twice: as a message to the handled-exception logger and, with the
	 * exception, to Log.
	 */
	private static void logImageLoadError(String f, IOException e) {
		String err = "IO err loading image "+f;
		HandledExceptionLoggerFactory.getLogger().logMessage(err + " " + e.getMessage());
		Log.logError(TAG, err, e);
	}

	/**
	 * rbf files get a single RawBitmapFile read with no retry. Other files get up to maxReties
	 * attempts, with the stream reopened for each one because a failed decode has already consumed
	 * part of it. The method returns null after logging when every attempt fails or when maxReties
	 * is 0 or less.
	 */
	public static Bitmap decodeBitmapFile(File f, int sample, int maxReties, Bitmap.Config config) {
		String path = f.getAbsolutePath();
		OutOfMemoryError lastOutOfMemoryError = null;
		
		if (path.endsWith("rbf")) {
			try {
				return RawBitmapFile.readBitmap(path);
			} catch (IOException e) {
				logImageLoadError(path, e);
			}
		} else {
			try {
				BufferedInputStream bufferedInputStream = null;
				bufferedInputStream = new BufferedInputStream(new FileInputStream(f));
				
				Bitmap img = null;
				
				BitmapFactory.Options bfo = null;
				
				bfo = new BitmapFactory.Options();
				// inScaled false stops density scaling, and a null config leaves BitmapFactory's
				// default format.
				bfo.inScaled = false;  
				bfo.inSampleSize = sample;
				if (config != null) {
					bfo.inPreferredConfig = config;
				}
				for (int i = 0; i < maxReties; i++) {
					if (i > 0) {
						bufferedInputStream.close();
						bufferedInputStream = new BufferedInputStream(new FileInputStream(f));
					}

					try {
						img = BitmapFactory.decodeStream(bufferedInputStream, null, bfo);
						if (img != null) {
							bufferedInputStream.close();
							return img;
						}
					} catch (OutOfMemoryError ex) {
						Log.logTrace(TAG, "Out of memory, trying to recover");
						HandledExceptionLoggerFactory.getLogger().logMessage("Out of memory, trying to recover");
						lastOutOfMemoryError = ex;
					}

					// GC is requested after each failed attempt, but the sample size only grows
					// after the third one. For example, sample 1 with maxReties 5 tries 1, 1, 1,
					// 2, 3.
					System.gc();
					if (i > 1) {
						bfo.inSampleSize ++;
					}
				}
				
				bufferedInputStream.close();
				
			} catch (IOException e) {
				logImageLoadError(path, e);
			}
		}

		// The report lists the requested sample, retry count and file size. After an
		// OutOfMemoryError it also adds up to four stack frames as class:method(line), joined by
		// "/".
		String err = "Image load failed for " + path + " Sample:"+sample+"/"+maxReties+" File size:" + new File(path).length(); 
		Log.logTrace(TAG, err);
		HandledExceptionLoggerFactory.getLogger().logMessage(err);
		if (lastOutOfMemoryError != null) {
			String trace = "";
			for (int traceIdx = 0; traceIdx < 4 && traceIdx < lastOutOfMemoryError.getStackTrace().length; traceIdx++) {
				if (traceIdx > 0) {
					trace += "/";
				}
				StackTraceElement frame = lastOutOfMemoryError.getStackTrace()[traceIdx];
				trace += frame.getClassName() + ":" + frame.getMethodName() + "(" + frame.getLineNumber() + ")";
			}
			HandledExceptionLoggerFactory.getLogger().logMessage("OOM trace:" + trace);
		}
		return null;
	}
	
	public static Bitmap loadBitmap(String fileName, int sampleSize) {
		File f = new File(fileName);
		return decodeBitmapFile(f, sampleSize, 1, null);
	}
	
	public static Bitmap loadBitmapWithRetries(String fileName, int sampleSize, int retries) {
		File f = new File(fileName);
		return decodeBitmapFile(f, sampleSize, retries, null);
	}

	/**
	 * Returns a mutable bitmap. From API 11 BitmapFactory decodes it mutable, and below that the
	 * decoded image is copied through a temp file. Unlike decodeBitmapFile, each failed attempt
	 * raises inSampleSize by 1, so sample 2 with 3 retries tries 2, 3, 4. rbf files get no special
	 * handling.
	 */
	@SuppressLint("NewApi")
	public static Bitmap loadMutableBitmap(File f, int sample, int maxReties) {
		InputStream bufferedInputStream = null;
		
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(f));
			
			Bitmap img = null;
			
			BitmapFactory.Options bfo = null;
			
			bfo = new BitmapFactory.Options();
			bfo.inScaled = false;
			bfo.inSampleSize = sample;
			if (Build.VERSION.SDK_INT >= 11) {
				//From API 11 (Honeycomb) and up we can directly decode a mutable bitmap
				bfo.inMutable = true;
			}
			
			for (int i = 0; i < maxReties; i++) {
				if (i > 0) {
					bufferedInputStream.close();
					bufferedInputStream = new BufferedInputStream(new FileInputStream(f));
				}
				try {
					img = BitmapFactory.decodeStream(bufferedInputStream, null, bfo);
				} catch (OutOfMemoryError ex) {
					
				}
				// An OutOfMemoryError above is swallowed, which leaves img null so the loop
				// retries with a larger sample.
				if (img!=null) {
					if (Build.VERSION.SDK_INT < 11) {
						img = copyBitmapViaFile(img);
					}
					return img;
				}
				
				bfo.inSampleSize++;
			}
		} catch (IOException e) {
			Log.logError(TAG , "IO err loading image " + f.getAbsolutePath(), e);
		} finally {
			// Also runs on the successful return, closing whichever stream is current.
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					Log.logError(TAG , "error: ", e);
				}
			}
		}
		Log.logTrace(TAG , "Mutable image load failed for "+f.getAbsolutePath() + " Sample:"+sample+" File size:" + f.length());
		return null;
	}
	
	public static Bitmap loadResourceScaledToHeight(Resources res, int resourceDrawableId, int deviceIndependentPixelHeight) {
		return loadResourceScaledToHeightWithBackground(res, resourceDrawableId, deviceIndependentPixelHeight, Color.TRANSPARENT);
	}
	
	/**
	 * The pixel height is at least 1, and the width follows by the same scale, truncated. For
	 * example, a 200x100 source at height 50 scales by 0.5 to 100x50. The source is recycled, so
	 * only the returned bitmap stays usable.
	 */
	public static Bitmap loadResourceScaledToHeightWithBackground(Resources res, int resourceDrawableId, int deviceIndependentPixelHeight, int backgroundColor) {
		final int heightInPixels = Math.max(1, deviceIndependentPixelHeight);
		final Bitmap srcBitmap = loadResourceBitmap(res, resourceDrawableId);
		final float scaleFactor = heightInPixels / (float)srcBitmap.getHeight();
		final int widthInPixels = (int)(srcBitmap.getWidth() * scaleFactor);
		final Bitmap rendered = Bitmap.createBitmap(widthInPixels, heightInPixels, Bitmap.Config.ARGB_8888);
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleFactor, scaleFactor);
		
		Paint p = new Paint();
		p.setFilterBitmap(true);
		
		Canvas canvas = new Canvas(rendered);
		// The background is filled first so transparent source pixels show it.
		canvas.drawColor(backgroundColor);
		canvas.drawBitmap(srcBitmap, matrix, p);
		srcBitmap.recycle();
		return rendered;
	}
	
	/**
	 * Width-first counterpart of the method above, with no background fill, so uncovered pixels
	 * stay transparent. The height is the source height times the scale, truncated.
	 */
	public static Bitmap loadResourceScaledToWidth(Resources res, int resourceDrawableId, int deviceIndependentPixelWidth) {
		final int widthInPixels = Math.max(1, deviceIndependentPixelWidth);
		final Bitmap srcBitmap = loadResourceBitmap(res, resourceDrawableId);
		final float scaleFactor = widthInPixels / (float)srcBitmap.getWidth();
		final int heightInPixels = (int)(srcBitmap.getHeight() * scaleFactor);
		final Bitmap rendered = Bitmap.createBitmap(widthInPixels, heightInPixels, Bitmap.Config.ARGB_8888);
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleFactor, scaleFactor);
		
		Paint p = new Paint();
		p.setFilterBitmap(true);
		
		Canvas canvas = new Canvas(rendered);
		canvas.drawBitmap(srcBitmap, matrix, p);
		srcBitmap.recycle();
		return rendered;
	}
	
	public static Bitmap loadResourceBitmap(Resources res, int id) {
		return decodeResourceBitmap(res, id, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Marking the bitmap DENSITY_NONE makes later drawing use its raw pixel size. The decode
	 * result reaches setDensity unchecked, so a resource that cannot be decoded ends in a
	 * NullPointerException.
	 */
	public static Bitmap decodeResourceBitmap(Resources res, int id, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inScaled = false;
		
		Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		return bitmap;
	}

	
	/**
	 * Makes a mutable copy by staging the pixels in a memory-mapped temp.tmp on external storage.
	 * The original is recycled and GC requested before the copy is allocated, so its memory can be
	 * freed first. The buffer is rewound before reading back, and a null config falls back to
	 * RGB_565. On IOException the method returns bmp as it then stands.
	 */
	private static Bitmap copyBitmapViaFile(Bitmap bmp) {
	    RandomAccessFile f = null;
	    try {
	        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");
	        f = new RandomAccessFile(file, "rw");
	        int width = bmp.getWidth();
	        int height = bmp.getHeight();
	        Bitmap.Config conf = bmp.getConfig();
	        if (conf == null) {
	                conf = Bitmap.Config.RGB_565;
	        }
	        FileChannel ch = f.getChannel();
	        // Maps row bytes times height times 2, e.g. 400 row bytes and 300 rows map 240000
	        // bytes.
	        MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_WRITE, 0, bmp.getRowBytes() * height * 2);
	        bmp.copyPixelsToBuffer(byteBuffer);
	        bmp.recycle();
	        System.gc();
	        bmp = Bitmap.createBitmap(width, height, conf);
	        byteBuffer.position(0);
	        bmp.copyPixelsFromBuffer(byteBuffer);
	        ch.close();
	        f.close();
	        file.delete();

	    } catch(IOException e) {
	    	Log.logTrace(TAG, "Copy file IO Exception " + e);
	    } finally {
	        IoUtil.closeQuietly(f);
	    }

	    return bmp;
	}
}
