/*
 * Prefetches one bitmap as an OpenGL texture. The constructor adds this prefetcher to the shared
 * prefetchers map under the provider's key. When onEglContextReady runs, it sizes and loads the
 * texture and then removes that entry. onPrefetchFailed removes the entry too, so the map holds
 * only prefetches that are still pending.
 */
package com.ixneren.common.android.video;

import android.content.Context;

import java.util.Map;

class GlBitmapPrefetcher extends GlPrefetcher {
	private static final String TAG = GlBitmapPrefetcher.class.getSimpleName();
    private Context context;
    private BitmapProvider bitmapProvider;
    private float scale;
    private int width;
    private int height;
    private Long startTime = null;
    private GlMoviePlayer.BitmapProviderRenderingInfo renderingInfo;
    private Map<String, GlBitmapPrefetcher> prefetchers;

    GlBitmapPrefetcher(GlContextFields bgContext, Context context, BitmapProvider bitmapProvider, float scale, int width, int height, GlMoviePlayer.BitmapProviderRenderingInfo renderingInfo, Map<String, GlBitmapPrefetcher> prefetchers) {
        super(bgContext);
        this.context =context;
        this.bitmapProvider = bitmapProvider;
        this.scale = scale;
        this.width = width;
        this.height = height;
        this.renderingInfo = renderingInfo;

        this.prefetchers = prefetchers;
        // This is Map.put, so a later prefetcher with the same key replaces this one in the map.
        prefetchers.put(bitmapProvider.getKey(), this);
    }

    @Override
    protected void onEglContextReady() {
    	// The time is recorded before the texture load, so it marks when the work started rather
    	// than when it finished.
    	startTime = System.currentTimeMillis();
    	//cap the scale so the textures don't get too large
    	if (scale>2) {
    		scale = 2;
    	}
        // The scale is capped at 2 first and each side is then clamped to 2048. For example, width
        // 600 at scale 3 gives 1200, and width 1500 at scale 2 gives 3000, which becomes 2048.
        int bitmapWidth = (int) ((float)width * scale);
        int bitmapHeight = (int) ((float)height * scale);
        bitmapWidth = Math.min(2048, bitmapWidth);
        bitmapHeight = Math.min(2048, bitmapHeight);
        GlMoviePlayerBitmapRenderer.loadTexture(context, renderingInfo, bitmapProvider, bitmapWidth, bitmapHeight);
        prefetchers.remove(bitmapProvider.getKey());
    }

    @Override
    protected void onPrefetchFailed() {
        prefetchers.remove(bitmapProvider.getKey());
    }

    /**
     * This returns null until onEglContextReady has run.
     */
    public Long getStartTime() {
    	return startTime;
    }


    @Override
    public String toString() {
        return "GLThreadBitmapPrefetcher for " +  bitmapProvider.getKey();
    }
}
