/*
 * Inserts a spring background at the front of the script for the full movie, then sends an
 * animated butterfly from a tile sheet across it through CrossingAnimation.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.ResourceTilesBitmapProvider;
import com.ixneren.slideshow.lib.R;

public class SpringDecorator extends MovieDecorator {

	@Override
	public void decorate(GlAnimatedMovieScript script, DirectorContext context) {
    int movieDuration = script.getDuration();

    // Position 0 places the background ahead of all existing objects, and its X scale is max(1,
    // 1/scale).
    GlScriptObject background = script.insertResourceBitmap(0, R.drawable.spring_background, 0, movieDuration);
    background.setPosition(0f, 0f);
      background.setScaleX(Math.max(1f, 1f/context.getScale()));

    ResourceTilesBitmapProvider butterflyTiles = new ResourceTilesBitmapProvider(R.drawable.spring_butterfly_tiles, "spring_butterfly", 75, 70, 5);
    new CrossingAnimation(script, "spring", context).crossTilesAt(movieDuration, butterflyTiles, 35f);


	}
}
