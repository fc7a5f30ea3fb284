package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixneren.common.android.media.MediaLoadFailureReason;

/**
 * Base for bitmap sources that load on demand and can be released. Subclasses record why a load
 * failed; null means no failure is recorded.
 */
public abstract class BitmapProvider {
	private MediaLoadFailureReason loadFailureReason = null;

	/**
	 * Returns the loaded bitmap. If it wasn't loaded call {@link #loadBitmap(Context, int, int)}
	 * @return the bitmap of this {@link BitmapProvider}, or null if the bitmap was not loaded
	 */
	public abstract Bitmap getBitmap();

	/**
	 * Releases the reference to the loaded bitmap
	 */
	public abstract void release(Context c);

	/**
	 * @return true if the bitmap is loaded
	 */
	public abstract boolean isLoaded();

	/**
	 * Loads the bitmap (if it isn't already loaded)
	 *
	 * @param maxWidth maximum wanted width. This is only a hint, to limit efforts to close to this width
	 * @return the created bitmap, or null if it could not be created
	 */
	public abstract Bitmap loadBitmap(Context context, int maxWidth, int maxHeight);
	
	/**
	 * @return the aspect ratio (width/height) of this bitmap. Use this method instead of the bitmap's
	 * width and height, since this provider may not hold the bitmap
	 */
	public abstract float getAspectRatio(Context c);
	
	/**
	 * @return a key identifying this provider. 2 providers with same key should behave the same
	 */
	public abstract String getKey();

	public MediaLoadFailureReason getLoadFailureReason() {
		return loadFailureReason;
	}

	/**
	 * Lets a subclass reset the reason, for example before a new load attempt.
	 */
	protected void clearLoadFailure() {
		this.loadFailureReason = null;
	}

	protected void setLoadFailureReason(MediaLoadFailureReason loadFailureReason) {
		this.loadFailureReason = loadFailureReason;
	}
}
