/*
 * Sends tile-bitmap objects across the frame of a given movie script, from x = -0.9 to 1.1. Each
 * one's start, duration, height, rise and size are drawn at random from the director context.
 * crossTiles is crossTilesAt with no rotation.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptAnimatedBitmapObject;
import com.ixneren.common.android.video.TilesBitmapProvider;

class CrossingAnimation {
	private GlAnimatedMovieScript script = null;
	private DirectorContext context = null;
	
	CrossingAnimation(GlAnimatedMovieScript movieScript, String directionHint, DirectorContext directorContext) {
		script = movieScript;
		context = directorContext;
	}
	
	public void crossTiles(int d, TilesBitmapProvider tilesBitmapProvider) {
		crossTilesAt(d, tilesBitmapProvider, 0);
	}
	
	public void crossTilesAt(int d, TilesBitmapProvider tilesBitmapProvider, float rotation) {
		float scale = context.getScale();
		// Each pass picks a 3000–5000 ms duration and a start within [i, i + duration]. An object
		// that would end past d is dropped, and either way i moves on by duration + 1000.
		for (int i = 0; i < d;) {
			
			int duration = (int)context.randomInRange(3000f, 5000f);
			
			int startFrame = (int)context.randomInRange(i, i+duration);
			
			if (startFrame + duration > d) {
				i+=duration + 1000;
				continue;
			}
			
			GlScriptAnimatedBitmapObject ao = script.addTilesBitmap(tilesBitmapProvider, startFrame, duration);
			
			float cy = context.randomInRange(-1f/scale/2f, 1f/scale/2f);
			float ey = context.randomInRange(0.15f, 0.3f)+cy;
			float scale2 = context.randomInRange(0.15f, 0.2f);
			ao.setScaleX(scale2);
			ao.setRotationZ(rotation);
			ao.setPositionRange(-0.9f, cy, 1.1f, ey);
			
			ao.setRoundTripLoop(300);
			
			i+= duration + 1000;
		}
	}


	
	

}
