package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.math.MathF;

/**
 * The output bitmap is cut from the input bitmap.
 */
public class CutBitmapProvider extends BitmapProvider {
	private BitmapProvider source;
	private Bitmap cutBitmap = null;
	
	private float cropLeft;
	private float cropTop;
	private float cropRight;
	private float cropBottom;
	private String key;
	
	/**
	 * @param source the input bitmap provider
	 * @param cropLeft the left edge of the cut in the input bitmap (0-1)
	 * @param cropTop the top edge of the cut in the input bitmap (0-1)
	 * @param cropRight the right edge of the cut in the input bitmap (0-1)
	 * @param cropBottom the bottom edge of the cut in the input bitmap (0-1)
	 */
	public CutBitmapProvider(BitmapProvider source, float cropLeft, float cropTop, float cropRight, float cropBottom) {
		this.source = source;

		// Crop edges are fractions of the source size. Right and bottom must exceed left and top
		// so the cut has a positive width and height.
		Log.mustBeTrue(cropLeft >= 0 && cropLeft <= 1);
		Log.mustBeTrue(cropTop >= 0 && cropTop <= 1);
		Log.mustBeTrue(cropRight > cropLeft && cropRight <= 1);
		Log.mustBeTrue(cropBottom > cropTop && cropBottom <= 1);
		
		this.cropLeft = cropLeft;
		this.cropTop = cropTop;
		this.cropRight = cropRight;
		this.cropBottom = cropBottom;
		
		// The key combines the source key with the crop values. Equal cuts of one source therefore
		// share a provider, while different crops get distinct keys.
		key = source.getKey() + "-" + "cut" + ":" + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom;
	}
	
	@Override
	public Bitmap getBitmap() {
		return cutBitmap;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	
	@Override
	public float getAspectRatio(Context c) {
		float sourceAspectRatio = source.getAspectRatio(c);
		float cutWidth = cropRight - cropLeft;
		float cutHeight = cropBottom - cropTop;
		
		// Example: a source ratio of 2 with a cut 0.5 wide and 1 high gives 1.
		return sourceAspectRatio * cutWidth / cutHeight;
	}
	
	@Override
	public boolean isLoaded() {
		return cutBitmap != null;
	}

	@Override
	public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
		synchronized (this) {
			if (cutBitmap == null) {
				// The source loads with the same size hints and keeps its own bitmap reference.
				Bitmap srcBitmap = source.loadBitmap(context, maxWidth, maxHeight);
				if (srcBitmap == null) {
					setLoadFailureReason(source.getLoadFailureReason());
				} else {
					try {
						// The 0.1 offset biases rounding of the cut size upward, and the cut keeps
						// the source bitmap's config.
						Bitmap newBitmap = Bitmap.createBitmap(MathF.roundHalfAway(0.1f + srcBitmap.getWidth()*(cropRight-cropLeft)), MathF.roundHalfAway(0.1f + srcBitmap.getHeight()*(cropBottom-cropTop)), srcBitmap.getConfig());
						if (newBitmap != null) {
							Canvas c = new Canvas(newBitmap);
							// Drawing the source shifted by the negated crop offset puts the
							// crop's top-left at the canvas origin. Pixels outside the new bitmap
							// are clipped.
							c.drawBitmap(srcBitmap, -MathF.roundHalfAway(srcBitmap.getWidth() * cropLeft), -MathF.roundHalfAway(srcBitmap.getHeight() * cropTop), null);

							cutBitmap = newBitmap;
						}
					} catch( OutOfMemoryError e ) {
						setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
					}			
				}
			}
			
			return cutBitmap;
		}
	}
	
	@Override	
	public void release(Context c) {
		// Drops only this provider's reference; the source keeps its bitmap.
		if (cutBitmap != null) {
			cutBitmap = null;
		}
	}

	public BitmapProvider getSource() {
		return source;
	}
}
