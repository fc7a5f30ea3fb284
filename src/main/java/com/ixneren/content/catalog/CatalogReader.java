/*
 * Lazily loads catalog.json from the app's bundled assets into a Catalog and caches it in a
 * process-wide singleton. getCatalog runs under the static lock. A failed load logs a warning,
 * calls Log.assertFailed and hands back a shared empty catalog without caching it, so the next
 * call tries again.
 */
package com.ixneren.content.catalog;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.Log;

import java.io.IOException;
import java.io.InputStream;

public class CatalogReader {
	private static final String TAG = "CatalogReader";
	
	public static CatalogReader instance;
	private static final Catalog emptyCatalog = new Catalog();

	private Context context;
	private Catalog catalog;
	
	public static final Object lock = new Object();
	
	private CatalogReader(Context context) {
		this.context = context;
	}
	
	public static CatalogReader getInstance(Context context) {
		if (instance == null) {
			// Only the context given on the first call is kept; later contexts are ignored.
			instance = new CatalogReader(context);
		}
		
		return instance;
	}
	
	private Catalog loadCatalog() throws IOException {
		AssetManager assets = context.getAssets();
		InputStream is = assets.open("catalog.json");
		byte[] buffer = new byte[1024];
		String jsonCatalog = FileUtil.readToStringWithBuffer(is, buffer);
		
		// Assigning the field caches the result for later getCatalog calls.
		catalog = Catalog.fromJson(jsonCatalog);
		
		return catalog;
	}
	
	public Catalog getCatalog() {
      synchronized (lock) {
          if (this.catalog != null) {
            return catalog;
          }
          try {
            return loadCatalog();
          } catch (IOException e) {
            String errorMsg = "Failed reading catalog, returning empty catalog. " + e.getLocalizedMessage();
            Log.logWarning(TAG, errorMsg);
            Log.assertFailed(errorMsg);
          }
          
          return emptyCatalog;
      }
	}
}
