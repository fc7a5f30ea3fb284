/*
 * Decorates a finished movie script with a Christmas background across its whole length, two snow
 * layers and snowflake bursts placed at random. An ornament and a garland appear in the last two
 * seconds. The background's X scale is at least 1, or 1/scale when the context scale is below 1.
 * The ornament and garland are skipped for movies under 3000 ms.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.ResourceBitmapProvider;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.lib.R;

public class ChristmasDecorator extends MovieDecorator{

	/**
	 * Adds two snowflakes around one random spot, a large one (width 0.3) and a small one (0.1).
	 * Each grows from 0 while its rotation goes from 0 to 70 over 500 ms, then shrinks back while
	 * the rotation goes on to 140, so a burst lasts 1000 ms.
	 */
	private void addSnowflake(DirectorContext directorContext, GlAnimatedMovieScript movieScript, int startFrame, BitmapProvider bp) {
		float scale = directorContext.getScale();
		
		float cx = directorContext.randomInRange(0.15f, 0.85f);
		float cy = directorContext.randomInRange(0.15f, 0.85f);
		final float w = 0.3f;
		
		cx = GlAnimatedMovieScriptUtil.toClipCoordinateX(cx);
		cy = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(cy, scale);
		
		int duration = 500;
		int gap = 0;
		GlScriptObject ao = movieScript.addBitmap(bp, startFrame, duration);
		ao.setPosition(cx, cy);
		ao.setScaleXRange(0, w);
		ao.setRotationZRange(0,70);
		ao.setAlphaRange(0.5f, 1f);
		
		ao = movieScript.addBitmap(bp, startFrame+duration+gap, duration);
		ao.setPosition(cx, cy);
		ao.setScaleXRange(w, 0);
		ao.setRotationZRange(70,140);
		ao.setAlphaRange(1f, 0.5f);
		
		
		// Math.round of a value in 0..1 is 0 or 1, so on each axis the small flake sits 0.075 to
		// one side or the other of the large one.
		cx += (Math.round(directorContext.randomInRange(0,1))*0.15f-0.15f*0.5f);
		cy += (Math.round(directorContext.randomInRange(0,1))*0.15f-0.15f*0.5f);
		float sw = 0.1f;
		
		ao = movieScript.addBitmap(bp, startFrame, duration);
		ao.setPosition(cx, cy);
		ao.setScaleXRange(0, sw);
		ao.setRotationZRange(0,70);
		ao.setAlphaRange(0.5f, 1f);
		
		ao = movieScript.addBitmap(bp, startFrame+duration+gap, duration);
		ao.setPosition(cx, cy);
		ao.setScaleXRange(sw, 0);
		ao.setRotationZRange(70,140);
		ao.setAlphaRange(1f, 0.5f);
	}

	@Override
	public void decorate(GlAnimatedMovieScript movieScript, DirectorContext directorContext) {
		int d = movieScript.getDuration();
		float scale = directorContext.getScale();
		
		GlScriptObject o = movieScript.insertResourceBitmap(0, R.drawable.christmas_background, 0, d);
		o.setPosition(0, 0);
		o.setScaleX(Math.max(1f, 1f/scale));
		
		SnowDecorator.addSnowLayer(directorContext, movieScript, d, 6000, 0);
		SnowDecorator.addSnowLayer(directorContext, movieScript, d, 7000, 270);
		
		BitmapProvider snowflakeBp = new ResourceBitmapProvider(R.drawable.christmas_snowflake);
		// The spacing is the movie length minus one second, divided by a random whole number from
		// 4 to 9, and is at least 2000 ms. For example, d = 20000 with divisor 6 gives 3166 ms.
		int snowflakeDelay = (d-1000) / (int)directorContext.randomInRange(4f, 9f);
		snowflakeDelay = MathF.maxInt(snowflakeDelay, 2000);
		// Each burst starts at random in [i, i + spacing]. i then jumps to that start plus 1000,
		// and the loop adds 1000 more, so the next window opens 2000 ms after the previous burst
		// started. Bursts are added only while i + spacing stays below d - 2000.
		for (int i = 0; (i+snowflakeDelay)< d-2000; i+=1000) {
			int startFrame = (int)directorContext.randomInRange(i, i+snowflakeDelay);
			
			addSnowflake(directorContext, movieScript, startFrame, snowflakeBp);
			i = startFrame + 1000;
		}
		
		if (d < 3000) {
			//bail. Video too short to draw all of this.
			return;
		}
		
		
		//adding ornament
		BitmapProvider orn = new ResourceBitmapProvider(R.drawable.christmas_ornament);
		// The ornament and garland fade in over 500 ms from d - 2000, then stay at full alpha for
		// the final 1500 ms.
		int pos = d - 2000;
		o = movieScript.addBitmap(orn, pos, 500);
		o.setPosition(0.5f, GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.75f, scale));
		o.setScaleXRange(0.2f, 0.25f);
		o.setAlphaRange(0.5f, 1f);
		
		pos = d-1500;
		o = movieScript.addBitmap(orn, pos, 1500);
		o.setPosition(0.5f, GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.75f, scale));
		o.setScaleX(0.25f);
		o.setAlphaRange(1f, 1f);
		
		//garland
		BitmapProvider garland = new ResourceBitmapProvider(R.drawable.christmas_garland);
		pos = d - 2000;
		o = movieScript.addBitmap(garland, pos, 500);
		o.setPosition(0, GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.20f, scale));
		o.setScaleXRange(0.8f, 0.9f);
		o.setAlphaRange(0.5f, 1f);
		
		pos = d-1500;
		o = movieScript.addBitmap(garland, pos, 1500);
		o.setPosition(0, GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.20f, scale));
		o.setScaleX(0.9f);
		o.setAlphaRange(1f, 1f);
	}
	

}
