package com.ixneren.common.android.bitmaps;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Log;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BitmapMemoryCache {
  private BitmapLruCache cache;

  public BitmapMemoryCache(int memoryLimit) {
    cache = new BitmapLruCache(memoryLimit);
  }

  public static BitmapMemoryCache fromMemoryFraction(double memoryFraction) {
    // If getMaxMemory returns 268,435,456, a fraction of 0.25 gives 67,108,864. The cast
    // truncates.
    int size = (int) (AndroidUtil.getMaxMemory() * memoryFraction);
    return new BitmapMemoryCache(size);
  }

  public void clear() {
    Log.noOp();
    // Iterates a snapshot copy so removing doesn't disturb the live map. Each removal reaches
    // entryRemoved with evicted=false.
    for (String key : cache.snapshot().keySet()) {
      cache.remove(key);
    }
  }

  public Bitmap get(String path) {
    return cache.get(path);
  }

  public void putIfMissing(String key, Bitmap bitmap) {
    // An existing entry is never replaced. The get also marks that key most recently used.
    if (get(key) == null) {
      cache.put(key, bitmap);
    }
  }

  public void remove(String key) {
    cache.remove(key);
  }

  public static class BitmapLruCache extends LruCache<String, Bitmap> {
    public interface OnEntryRemovedListener {
      /**
       * Called for entries that have been evicted or removed.
       *
       * @param evicted true if the entry is being removed to make space, false
       *     if the removal was caused by a put or remove.
       * @param key The key being removed.
       * @param oldValue The value being removed.
       */
      void onEntryRemoved(boolean evicted, String key, Bitmap oldValue);
    }

    private OnEntryRemovedListener removedListener;

    public BitmapLruCache(int maxSize) {
      super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
      // LruCache requires this size to stay the same while the entry is cached. Mutating a cached
      // bitmap breaks its size accounting.
      return BitmapHelper.getByteCount(value);
    }

    /**
     * Called for entries that have been evicted or removed. This method is
     * invoked when a value is evicted to make space, removed by a call to
     * {@link #remove}, or replaced by a call to {@link #put}.
     *
     * <p>The method is called without synchronization: other threads may
     * access the cache while this method is executing.
     *
     * @param evicted true if the entry is being removed to make space, false
     *     if the removal was caused by a {@link #put} or {@link #remove}.
     * @param key The key being removed.
     * @param oldValue The value being removed.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
      if (removedListener != null) {
        removedListener.onEntryRemoved(evicted, key, oldValue);
      }
    }
  }
}
