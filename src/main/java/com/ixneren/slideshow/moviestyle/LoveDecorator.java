/*
 * Builds the love style on top of an existing movie script: a background for the whole duration, a
 * knot strip sliding across the top once or twice depending on length, and a corner heart that
 * grows in and then pulses during the last five seconds. decorate reads the script's duration and
 * the context scale once, and derives every placement from them. addHeartSequence only appends one
 * pulse at a given start time, and decorate calls it three times in a row to chain the pulses.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.ResourceBitmapProvider;
import com.ixneren.slideshow.lib.R;

public class LoveDecorator extends MovieDecorator {

	/**
	 * Appends one 1000 ms pulse starting at startTimeMs. It shrinks from maxScale to 80 percent of
	 * it over 300 ms, grows back over 300 ms, then holds at maxScale for 400 ms, keeping the same
	 * spot, tilt and alpha throughout. With maxScale 0.3 the heart dips to 0.24.
	 */
	private void addHeartSequence(GlAnimatedMovieScript script, int startTimeMs, BitmapProvider heartProvider, float screenX, float screenY, float maxScale) {
		float midScale = 0.8f * maxScale;
		GlScriptObject heartFrameObject = script.addBitmap(heartProvider, startTimeMs, 300);
		heartFrameObject.setPosition(screenX, screenY);
		heartFrameObject.setRotationZ(20.f);
		heartFrameObject.setScaleXRange(maxScale, midScale);
		heartFrameObject.setAlpha(0.9f);
		
		heartFrameObject = script.addBitmap(heartProvider, startTimeMs + 300, 300);
		heartFrameObject.setPosition(screenX, screenY);
		heartFrameObject.setRotationZ(20.f);
		heartFrameObject.setScaleXRange(midScale, maxScale);
		heartFrameObject.setAlpha(0.9f);
		
		heartFrameObject = script.addBitmap(heartProvider, startTimeMs + 600, 400);
		heartFrameObject.setPosition(screenX, screenY);
		heartFrameObject.setRotationZ(20.f);
		heartFrameObject.setScaleX(maxScale);
		heartFrameObject.setAlpha(0.9f);
		
	}
	
	@Override
	public void decorate(GlAnimatedMovieScript script, DirectorContext context) {
		int duration = script.getDuration();		

		float scale = context.getScale();
		
		//background
		GlScriptObject bgObj = script.insertResourceBitmap(0, R.drawable.love_background, 0, duration);
		bgObj.setPosition(0, 0);
		// Scale never drops below 1 and grows as the context scale shrinks; for example, a scale
		// of 0.5 gives 2.
		bgObj.setScaleX(Math.max(1, 1 / scale));
		
		BitmapProvider knotProvider = new ResourceBitmapProvider(R.drawable.love_knots);
		float upY = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.2f, scale);
		if (duration > 10000) {
			//knots in top
			GlScriptObject knotObject = script.addBitmap(knotProvider, 3000, 7000);
			knotObject.setPositionRange(3, upY, -3, upY);
			knotObject.setScaleX(1.f);
		}
		
		if (duration > 30000) {
			//knots again near the end
			GlScriptObject knotObject = script.addBitmap(knotProvider, duration - 7000 - 5000, 7000);
			knotObject.setPositionRange(3, upY, -3, upY);
			knotObject.setScaleX(1.f);
		}
		
		if (duration > 5000) {
			//hearts in corner
			int heartTime = duration - 5000;
			BitmapProvider heartProvider = new ResourceBitmapProvider(R.drawable.love_heart);
			GlScriptObject heartFrameObject = script.addBitmap(heartProvider, heartTime, 600);

			float screenY = 1.0f - context.getScale() * .3f / 2f - .05f;
			float screenX = GlAnimatedMovieScriptUtil.toClipCoordinateX(0.8f);
			screenY = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(screenY, scale);
			heartFrameObject.setPosition(screenX, screenY);
			
			heartFrameObject.setRotationZ(20.f);
			heartFrameObject.setScaleXRange(0.18f, 0.3f);
			heartFrameObject.setAlphaRange(0.5f, 0.9f);
			
			heartFrameObject = script.addBitmap(heartProvider, heartTime + 600, 400);
			
			heartFrameObject.setPosition(screenX, screenY);
			heartFrameObject.setRotationZ(20.f);
			heartFrameObject.setScaleX(0.3f);
			heartFrameObject.setAlpha(0.9f);
			
			addHeartSequence(script, heartTime + 1000, heartProvider, screenX, screenY, 0.3f);
			addHeartSequence(script, heartTime + 2000, heartProvider, screenX, screenY, 0.3f);
			addHeartSequence(script, heartTime + 3000, heartProvider, screenX, screenY, 0.3f);
			
			heartFrameObject = script.addBitmap(heartProvider, heartTime + 4000, 1000);
			
			heartFrameObject.setPosition(screenX, screenY);
			heartFrameObject.setRotationZ(20.f);
			heartFrameObject.setScaleX(0.3f);
			heartFrameObject.setAlpha(0.9f);
		}
	}

}
