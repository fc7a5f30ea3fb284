/*
 * Wraps a Bitmap already in memory as a BitmapProvider: loading returns the same bitmap, release
 * leaves it alone and isLoaded is always true, so MovieFrameRenderer never starts a prefetch
 * thread for it. The key combines width, height and the bitmap's hashCode and is fixed at
 * construction.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

public class MemoryBitmapProvider extends BitmapProvider {
    private Bitmap bitmap;
    private String key;

    public MemoryBitmapProvider(Bitmap bitmap) {
        this.bitmap = bitmap;
        key = "bitmap:" + bitmap.getWidth() + "/" + bitmap.getHeight() + "/" + bitmap.hashCode();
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
    public void release(Context context) {
        //do nothing
    }

    @Override
    public float getAspectRatio(Context ctx) {
        return bitmap.getWidth()/(float) bitmap.getHeight();
    }

    @Override
    public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
        return bitmap;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }
}
