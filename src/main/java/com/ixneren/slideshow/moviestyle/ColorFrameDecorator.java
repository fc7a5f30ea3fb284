package com.ixneren.slideshow.moviestyle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.MemoryBitmapProvider;

/**
 * Adds colored frame to movie.
 */
public class ColorFrameDecorator extends MovieDecorator {

	@Override
	public void decorate(GlAnimatedMovieScript movieScript, DirectorContext directorContext) {
		// zoom to margin
		movieScript.scaleAll(0.98f);
		
		// draw frame image
		int width = 320;
		// Height is derived from the scale to match the movie's proportions. For example, scale
		// 1.6 gives 320x200.
		int height = (int)(width/directorContext.getScale());
		Bitmap frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frameBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(directorContext.getSlideshow().getCustomBackgroundColor());
		paint.setStyle(Paint.Style.STROKE);
		// A stroke is centered on the rectangle's edge, so half of it lies outside the bitmap. For
		// 320x200, the 12 px stroke shows about 6 px.
		paint.setStrokeWidth(Math.min(frameBitmap.getWidth(), frameBitmap.getHeight()) * 0.06f);
		canvas.drawRect(0,0,frameBitmap.getWidth(), frameBitmap.getHeight(), paint);


		// add frame to movie
		MemoryBitmapProvider bp = new MemoryBitmapProvider(frameBitmap);
		// Added after scaleAll, and spans the whole movie at full scale.
		GlScriptObject o = movieScript.addBitmap(bp, 0, movieScript.getDuration());
		o.setPosition(0, 0);
		o.setScaleX(1f);
	}

}
