/*
 * Builds the video renderer for one GlVideoProvider once an EGL context is ready and stores it in
 * the shared rendering-info holder. The GlPrefetcher base decides when onEglContextReady runs;
 * this class only keeps the output size, the clock and the texture-target-to-program map that the
 * renderer needs at that moment.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.Clocks;

import java.io.IOException;
import java.util.Map;

class GlVideoPrefetcher extends GlPrefetcher {

    private static final String TAG = GlVideoPrefetcher.class.getSimpleName();

    private GlVideoProvider provider;
    private int width;
    private int height;
    private Clocks.Clock clock;
    private Map<Integer, Integer> programsByTextureTarget;
    private GlMoviePlayer.VideoProviderRenderingInfo renderingInfo;

    GlVideoPrefetcher(GlContextFields base, GlVideoProvider provider, int width, int height, Clocks.Clock clock,
                      Map<Integer, Integer> programsByTextureTarget, GlMoviePlayer.VideoProviderRenderingInfo renderingInfo) {
        super(base);
        this.provider = provider;
        this.width = width;
        this.height = height;
        this.clock = clock;
        this.programsByTextureTarget = programsByTextureTarget;
        this.renderingInfo = renderingInfo;
    }

    @Override
    protected void onEglContextReady() {
        try {
            GlMoviePlayerVideoRenderer gmpvr = new GlMoviePlayerVideoRenderer(clock, provider, programsByTextureTarget, width, height);
            renderingInfo.setRenderer(gmpvr);
            new StringBuilder().append("Allocated texture and initialized renderer for: ").append(toString());
        } catch (IOException e) {
            // An IOException from building the renderer is rethrown unchecked, since this
            // overriding callback declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Identifies the prefetcher by path and start offset, so two clips of one file with
        // different offsets print differently.
        return "GLThreadVideoPrefetcher for " + provider.getPath() + ":" + provider.getStartOffsetMs();
    }
}
