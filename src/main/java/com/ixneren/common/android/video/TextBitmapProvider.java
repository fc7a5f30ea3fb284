/*
 * Supplies text as a bitmap rendered by TextBitmapRenderer, rendering lazily in loadBitmap at the
 * requested width and keeping it until release.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.textrendering.TextBitmapRenderer;

public class TextBitmapProvider extends BitmapProvider {
	private Bitmap bitmap = null;
	private TextBitmapRenderer renderer = null;
	/**
	 * Static counter, so each instance gets its own key within the process.
	 */
	private static int sequence = 0;
	private String cacheKey = null;
	private int textStyle = -1;
	private float aspectRatio = 0;

	public TextBitmapProvider(final TextBitmapRenderer renderer) {
		this.renderer = renderer;
	}
	
	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public String getKey() {
		if (null == cacheKey) {
			cacheKey = "text/" + (sequence++);
		}
		return cacheKey;
	}

	@Override
	public float getAspectRatio(Context context) {
		// Zero means not yet computed; without a bitmap, a probe render 600 wide gives the ratio.
		if (aspectRatio == 0) {
			if (bitmap != null) {
				aspectRatio = ((float)bitmap.getWidth()) / bitmap.getHeight();
			} else {
				Bitmap probeBitmap = renderer.renderBitmap(600, 0, textStyle);
				aspectRatio = ((float) probeBitmap.getWidth()) / probeBitmap.getHeight();
			}
		}
		return aspectRatio;
	}

	@Override
	public boolean isLoaded() {
		return (null != bitmap);
	}

	@Override
	public Bitmap loadBitmap(final Context context, final int targetWidth, final int targetHeight) {
		if (null == bitmap) {
			try {
				// Height 0 is passed with the target width.
				bitmap = renderer.renderBitmap(targetWidth, 0, textStyle);
			} catch (OutOfMemoryError e) {
				// After running out of memory the reason is recorded and null is returned.
				setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
			}
		}
		return bitmap;
	}

	@Override
	public void release(final Context context) {
		bitmap = null;
	}

}
