/*
 * Fills ImageViews with bitmaps taken from URLs, local files, resources, video files or
 * media-store ids. Each source is encoded as one key string with a prefix. A load first checks the
 * memory LRU cache, then the disk cache, and otherwise runs a BitmapDownloaderTask on a pool of
 * five threads. While a task runs, the view shows a DownloadedDrawable placeholder that points
 * back to the task, which lets a later call cancel or skip it. Once a bitmap is shown, the view's
 * tag holds "key,generation", so a repeat call returns at once; invalidateCache bumps the
 * generation so old tags stop matching.
 */
package com.ixneren.common.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixneren.android.common.lib.R;
import com.ixneren.common.IoUtil;
import androidx.collection.LruCache;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.DiskCache;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.math.MathF;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageViewDownloader {

	private Context context;
	private LruCache<String,Bitmap> memoryCache;
	private DiskCache diskCache;
	private ThreadPoolExecutor executor;
	/**
	 * Appended to view tags. Changing it makes every "already shown" tag stale.
	 */
	private int generation = 0;

	public interface OnCompleteListener {
		public enum Type {
			NETWORK_ERROR,
			MEMORY_ERROR,
			UNKNOWN_ERROR
		}
		
		void onComplete();
		void onError(Type type);
	}

	/**
	 * Creates a new ImageViewDownloader.
	 */
	public ImageViewDownloader(Context context, String diskCacheSubdirectory, int memoryCacheSize) {
		this.context = context.getApplicationContext();
		try {
			diskCache = new DiskCache(this.context, diskCacheSubdirectory);
		} catch (IOException e) {
			Log.logTrace("ImageDownloader", "Can't init disk cache: " + e.getLocalizedMessage());
		}
		memoryCache = new LruCache<String, Bitmap>(memoryCacheSize);
		// Core and maximum are both five, and the queue is unbounded, so extra loads wait in line
		// instead of being rejected.
		executor = new ThreadPoolExecutor(5, 5, Long.MAX_VALUE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Clears the placeholder's weak reference, so getBitmapDownloaderTask returns null for this
	 * view afterwards.
	 */
	private static void clearTaskReference(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				downloadedDrawable.clearReference();
			}
		}
	}

	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return downloadedDrawable.getTask();
			}
		}
		return null;
	}
	
	/**
	 * For example, key "a.png" with generation 0 gives "a.png,0", which stops matching after one
	 * invalidateCache call.
	 */
	private String buildViewTag(String url) {
		return url + "," + generation;
	}

	/**
	 * Only the memory cache is emptied; files in the disk cache stay.
	 */
	public void invalidateCache() {
		generation++;
		memoryCache.evictAll();
	}
	
	public void loadImage(String url, ImageView imageView) {
		loadImageWithScale(url, imageView, 1f, null);
	}
	
	public void loadImageWithScale(String url, ImageView imageView, float scale, OnCompleteListener listener) {
		loadImageWithOptions(url, imageView, scale, true, listener);
	}
	
	@SuppressWarnings("deprecation")
	public void loadImageWithOptions(String url, ImageView imageView, float scale, boolean shouldDownsample, OnCompleteListener listener) {
		Log.mustBeTrue(url != null);
		// A matching tag means this key is already on screen, so the listener still gets
		// onComplete.
		String tag = (String)imageView.getTag();
		if (tag != null && tag.equals(buildViewTag(url))) {
			if (listener != null) {
				listener.onComplete();
			}
			return;
		}

		BitmapDownloaderTask task = getBitmapDownloaderTask(imageView);
		if (task != null) {
			// If the same key is already loading, the call returns without notifying this
			// listener. A different key cancels the old task first.
			if (task.url != null) {
				if (url.equals(task.url)) {
					return;
				}

				// message of a stripped debug log; the result is unused
				new StringBuilder().append("Cancelling async task for: ").append(url);
				task.cancel(true);
				imageView.setTag(null);
				clearTaskReference(imageView);
			}
		}


		// Looks in the memory cache first, then in the disk cache. If the disk file decodes to
		// null, m stays null and the view and listener are left as they are.
		Bitmap m = memoryCache.get(url);
		if (m == null) {
			if (diskCache != null && diskCache.exists(url)) {
				try {
					m = BitmapFactory.decodeFile(diskCache.getPath(url));
					if (m != null) {
						new StringBuilder().append(url).append(" was found in disk cache");
						memoryCache.put(url, m);
					}
				} catch (OutOfMemoryError e) {
					Log.logWarning("ImageDownloader", "OOM");

					imageView.setImageResource(R.drawable.image_load_failed);
					imageView.setTag(null);
					if (listener != null) {
						listener.onError(OnCompleteListener.Type.MEMORY_ERROR);
					}

					return;
				}
			} else {
				// The tag is cleared so a later call cannot take the early return. The placeholder
				// drawable ties the view to this task.
				task = new BitmapDownloaderTask(imageView, url, scale, shouldDownsample, listener);
				imageView.setImageBitmap(null);
				imageView.setTag(null);
				DownloadedDrawable downloadedDrawable =
						new DownloadedDrawable(task);
				imageView.setImageDrawable(downloadedDrawable);
				task.executeOnExecutor(executor);
				new StringBuilder().append("Initiated downloading for: ").append(url);

				return;
			}
		} else {
			new StringBuilder().append(url).append(" was found in memory cache");
		}

		if (m != null) {
			imageView.setImageBitmap(m);
			if (listener != null) {
				listener.onComplete();
			}

			// The tag is set after the listener runs, and only when a bitmap was actually shown.
			imageView.setTag(buildViewTag(url));
		}
	}

	public void loadImageWithListener(String url, ImageView imageView, OnCompleteListener listener) {
		loadImageWithScale(url, imageView, 1f, listener);
	}
	
	public void loadFile(String file, ImageView imageView) {
		loadFileWithOptions(file, imageView, 1f, true, null);
	}
	
	public void loadFileWithOptions(String file, ImageView imageView, float scale, boolean shouldDownsample, OnCompleteListener listener) {
		// The "_F_" prefix routes the key to decodeFileScaled.
		loadImageWithOptions("_F_" + file, imageView, scale, shouldDownsample, listener);
	}
	
	public void loadResource(int resourceId, ImageView imageView) {
		loadResourceWithOptions(resourceId, imageView, 1f, null);
	}
	
	public void loadResourceWithScale(int resourceId, ImageView imageView, float scale) {
		loadResourceWithOptions(resourceId, imageView, scale, null);
	}
	
	public void loadResourceWithOptions(int resourceId, ImageView imageView, float scale, OnCompleteListener listener) {
		// For example, resource 42 becomes key "_R_42", which decodeResource parses back into an
		// int.
		loadImageWithScale("_R_" + resourceId, imageView, scale, listener);
	}
	
	public void loadById(long id, ImageView imageView) {
		// A plain number key is read as a media-store image id, and its thumbnail is loaded.
		loadImage(String.valueOf(id), imageView);
	}
	
	public void loadVideoThumbnail(String videoFilepath, ImageView imageView) {
		// The "_V_" prefix routes the key to a video thumbnail.
		loadImage("_V_" + videoFilepath, imageView);
	}
	
	/**
	 * Decodes one key in the background. It holds the view only weakly, so a discarded view can be
	 * collected while the work runs.
	 */
	private class BitmapDownloaderTask extends AsyncTask<Void, Void, Result> {
		private String url;
		private final WeakReference<ImageView> imageViewRef;
		private int viewWidth = 0;
		private float scale = 1f;
		private boolean shouldDownsample = true;
		private OnCompleteListener listener;

		public BitmapDownloaderTask(ImageView imageView, String url, float scale, boolean shouldDownsample, OnCompleteListener listener) {
			imageViewRef = new WeakReference<ImageView>(imageView);
			this.url = url;
			this.scale = scale;
			this.shouldDownsample = shouldDownsample;
			this.listener = listener;
		}

		/**
		 * With a disk cache, the stream is written to disk and then decoded from that file, so the
		 * cached copy matches what was shown. On any error the disk entry is removed and null is
		 * returned.
		 */
		private Bitmap downloadBitmap(String url) {
			BufferedInputStream in = null;
			Bitmap m;
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument((new URL(url)).openConnection());

				in = new BufferedInputStream(urlConnection.getInputStream() );

				if (diskCache != null) {
					diskCache.write(in, url);
					m = BitmapFactory.decodeFile(diskCache.getPath(url));
				} else {        	
					m = BitmapFactory.decodeStream(in);
				}
				
				return m;
			} catch (FileNotFoundException e) {
				   HandledExceptionLoggerFactory.getLogger().logException(e);
					if (diskCache != null) {
						diskCache.remove(url);	
					}
			} catch (Throwable t) {
				if (diskCache != null) {
					diskCache.remove(url);	
				}

				Log.logWarning("ImageDownloader", "Error while retrieving bitmap from " + url + ". Ecxception: " + t.toString());
			} finally {
				IoUtil.closeQuietly(in);
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return null;
		}
		
		private int getViewWidth() {
			ImageView image = imageViewRef.get();
			if (image != null) {
				return image.getWidth();
			}
			
			return 0;
		}
		
		private Bitmap getMediaThumbnail(long id) {
			Bitmap bitmap = null;
			try {
				bitmap = Images.Thumbnails.getThumbnail(context.getContentResolver(), id, Images.Thumbnails.MICRO_KIND, null);
			} catch (Exception e) {
				HandledExceptionLoggerFactory.getLogger().logException(e);
			}
			
			return bitmap;
		}
		
		/**
		 * The view width is read once and kept. If the width is 0, for example because the view is
		 * gone or not laid out, the file is decoded at full size. For a 4000x3000 image in a
		 * 500-pixel view at scale 1, 3000/500/1 = 6 gives sample size 6; at scale 2 it would be 3.
		 */
		private Bitmap decodeFileScaled(String file) {
			if (viewWidth==0) {
				viewWidth = getViewWidth();
			}
			
			if (viewWidth==0) {
				return BitmapFactory.decodeFile(file);
			}
	
			Point bitmapSize = BitmapHelper.getImageSize(file);
			int sampleSize = 1;
			if (bitmapSize.x > 0 && bitmapSize.y > 0 && shouldDownsample) {
				int bitmapMinDimension = Math.min(bitmapSize.x, bitmapSize.y);
				// The size is at least 1, and it stays 1 when the image size is unknown or
				// downsampling is off.
				sampleSize = Math.max(1, MathF.ceilAwayFromZero((float)bitmapMinDimension / viewWidth / scale));
			}

			return BitmapHelper.loadBitmapWithRetries(file, sampleSize, 1);
		}
		
		/**
		 * Only a scale below 1 downsamples: scale 0.25 gives 1/0.25 = 4, so inSampleSize is 4. A
		 * scale of 1 or more decodes at full size.
		 */
		private Bitmap decodeResource(String resourceId) {
			BitmapFactory.Options bitmapOptions = null;
			if (scale < 1f) {
				bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inSampleSize = MathF.ceilAwayFromZero(1f / scale);
			}
			
			return BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(resourceId), bitmapOptions);
		}
		
		private Bitmap decodeBitmap(String url) {
			// The case-insensitive "http" check also covers https. Each prefix is three
			// characters, so substring(3) removes it.
			if (url.toLowerCase(Locale.US).startsWith("http")) {
				return downloadBitmap(url);
			} else if (url.startsWith("_V_")) {
				return ThumbnailUtils.createVideoThumbnail(url.substring(3), Images.Thumbnails.MINI_KIND);
			} else if (url.startsWith("_F_")) {
				return decodeFileScaled(url.substring(3));
			} else if (url.startsWith("_R_")) {
				return decodeResource(url.substring(3));
			} else {
				return getMediaThumbnail(Long.parseLong(url));
			}
		}

		@Override
		protected Result doInBackground(Void... params) {
			Log.mustBeTrue(url != null);
			if (url == null) {
				return new Result(OnCompleteListener.Type.UNKNOWN_ERROR);
			}

			try {
				Bitmap bitmap = decodeBitmap(url);

				return bitmap == null ? new Result(OnCompleteListener.Type.NETWORK_ERROR) : new Result(bitmap);
			} catch (OutOfMemoryError e) {
				Log.logError("ImageDownloader", "error: ", e);
				HandledExceptionLoggerFactory.getLogger().logException(e);
			}

			return new Result(OnCompleteListener.Type.MEMORY_ERROR);
		}

		@Override
		protected void onCancelled(Result result) {
			if (result != null && result.bitmap != null) {
				memoryCache.put(url, result.bitmap);
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			// The bitmap is cached before the view is checked, so it can be reused even when the
			// view is gone.
			if (result.bitmap != null) {
				memoryCache.put(url, result.bitmap);
			}

			ImageView imageView = imageViewRef.get();
			if (imageView == null) {
				return;
			}

			BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
			// Results are applied only if the view's placeholder still points to this task;
			// otherwise the view has since been given another key.
			if (this == bitmapDownloaderTask) {
				if (result.bitmap == null) {
					imageView.setImageResource(R.drawable.image_load_failed);
					imageView.setTag(null);
					if (listener != null) {
						listener.onError(result.errorType);
					}
				} else {
					imageView.setImageBitmap(result.bitmap);
					imageView.setTag(buildViewTag(url));
					if (listener != null) {
						listener.onComplete();
					}
					final View parentView = (View)imageView.getParent();
					if (parentView != null) {
						parentView.invalidate();
					}
				}

				clearTaskReference(imageView);
			}
		}

	}



	/**
	 * A translucent placeholder color shown while loading. It holds a weak reference to its task.
	 */
	static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> taskReference;

		public DownloadedDrawable(BitmapDownloaderTask task) {
			super(0x10000000);
			taskReference = new WeakReference<BitmapDownloaderTask>(task);
		}
		
		public void clearReference() {
			taskReference.clear();
		}
		
		public BitmapDownloaderTask getTask() {
			return taskReference.get();
		}
	}



	/**
	 * Empties the whole memory cache whatever the level.
	 */
	public void onTrimMemory(int level) {
		Log.noOp();
		
		memoryCache.evictAll();
	}
	
	/**
	 * Holds either a bitmap or an error type, never both, since each constructor sets only one.
	 */
	private static class Result {
		Bitmap bitmap;
		OnCompleteListener.Type errorType;
		
		public Result(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		
		public Result(OnCompleteListener.Type errorType) {
			this.errorType = errorType;
		}
	}
}
