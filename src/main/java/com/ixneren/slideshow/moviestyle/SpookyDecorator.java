/*
 * Adds a spooky overlay: a drifting moon inserted at the front, randomly timed bats and white
 * flashes, and a red fade at the end. Start times for bats and flashes come from loops that pick a
 * random offset within a window, then move past the added effect plus a gap, so effects of one
 * kind never overlap and stop before the movie's tail. One white provider and one red provider are
 * built once and shared by all flashes and the fade.
 */
package com.ixneren.slideshow.moviestyle;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.MemoryBitmapProvider;
import com.ixneren.common.android.video.ResourceBitmapProvider;
import com.ixneren.slideshow.lib.R;

public class SpookyDecorator extends MovieDecorator {


	/**
	 * Two full-frame white flashes of 100 ms each, at the offset and 200 ms later, with the second
	 * brighter; there is a 100 ms gap between them.
	 */
	private void addSmallGhost(DirectorContext context, GlAnimatedMovieScript script, int offset, BitmapProvider whiteProvider) {
		int upDurationMs = 100;

		GlScriptObject ghost = script.addBitmap(whiteProvider, offset, upDurationMs);
		ghost.setPosition(0, 0);
		ghost.setScaleX(Math.max(1f, 1f/context.getScale()));
		ghost.setAlpha(0.4f);

		ghost = script.addBitmap(whiteProvider, offset + 2*upDurationMs, upDurationMs);
		ghost.setPosition(0, 0);
		ghost.setScaleX(Math.max(1f, 1f/context.getScale()));
		ghost.setAlpha(0.7f);
	}

	/**
	 * Each bat lasts 800 ms. It starts within ±0.4 of the center and ends anywhere within ±1, with
	 * y divided by scale. It grows from 0.1 to 1.6 and fades from 0.8 to 0.
	 */
	private void addFlyingBat(DirectorContext context, GlAnimatedMovieScript script, int offset, BitmapProvider batProvider) {
		int durationMs = 800;
		GlScriptObject bat = script.addBitmap(batProvider, offset, durationMs);
		bat.setPositionRange(
				context.randomInRange(-0.4f, 0.4f),
				context.randomInRange(-0.4f, 0.4f) / context.getScale(),
				context.randomInRange(-1f, 1f), 
				context.randomInRange(-1f, 1f) / context.getScale()
		);
		bat.setScaleXRange(0.1f, 1.6f);
		// The truncated value in 0..30 minus 15 gives a start of about -15 to 15, and the bat
		// turns 10 more during its flight.
		int rotate = (int) context.randomInRange(0f, 30f) - 15;
		bat.setRotationZRange(rotate, rotate + 10);
		bat.setAlphaRange(0.8f, 0f);
	}

	@Override
	public void decorate(GlAnimatedMovieScript script, DirectorContext context) {

		float scale = context.getScale();
		int movieDuration = script.getDuration();

		Bitmap whiteBitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565);
		whiteBitmap.eraseColor(Color.WHITE);
		MemoryBitmapProvider whiteProvider = new MemoryBitmapProvider(whiteBitmap);

		Bitmap redBitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565);
		redBitmap.eraseColor(Color.RED);
		MemoryBitmapProvider redProvider = new MemoryBitmapProvider(redBitmap);

		//moon
		GlScriptObject moon = script.insertResourceBitmap(0, R.drawable.spooky_moon, 0, movieDuration);
		// The moon drifts from 0.47 to 0.53 on both axes, and grows from 1.1 to 1.5 times the
		// minimum cover scale computed below.
		float movieMoonX = GlAnimatedMovieScriptUtil.toClipCoordinateX(0.47f);
		float movieMoonY = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.47f, scale);

		float movieMoonX2 = GlAnimatedMovieScriptUtil.toClipCoordinateX(0.53f);
		float movieMoonY2 = GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.53f, scale);

		moon.setPositionRange(movieMoonX, movieMoonY, movieMoonX2, movieMoonY2);
		float minScale = Math.max(1f, 1f/context.getScale());
		moon.setScaleXRange(1.1f * minScale, 1.5f * minScale);
		moon.setRotationZRange(-5f, 10f);


		//bats
		ResourceBitmapProvider batProvider = new ResourceBitmapProvider(R.drawable.spooky_bat);
		int batDurationMs = 800;
		int maxBats = 5;
		int minBatIntervalMs = 1000;
		// Bats stop 1500 ms before the movie ends.
		int batEffectDurationMs = movieDuration - 1500;


		int currentOffset = 0;
		// The window is a fifth of the bat span but at least 3000 ms; a 20000 ms movie gives a
		// span of 18500 ms and a window of 3700 ms. The loop ends once a full window no longer
		// fits, so movies of 4500 ms or less get no bats.
		int maxBatIntervalMs = Math.max(batEffectDurationMs/maxBats, 3000);
		while (currentOffset + maxBatIntervalMs < batEffectDurationMs) {
			int offset = (int) context.randomInRange(currentOffset, currentOffset + maxBatIntervalMs);
			addFlyingBat(context, script, offset, batProvider);
			// The next window starts after this bat's 800 ms plus a 1000 ms gap.
			currentOffset = offset + batDurationMs + minBatIntervalMs;
		}

		//small ghosts

		int maxGhosts = 4;
		int minGhostIntervalMs = 300;
		int ghostEffectDurationMs = movieDuration - 1000;

		currentOffset = 0;
		// Flashes use the same scheme: the span ends 1000 ms early and the window is a quarter of
		// it but at least 3000 ms, so movies of 4000 ms or less get no flashes.
		int maxGhostIntervalMs = Math.max(ghostEffectDurationMs/maxGhosts, 3000);
		while (currentOffset + maxGhostIntervalMs < ghostEffectDurationMs) {
			int offset = (int) context.randomInRange(currentOffset, currentOffset + maxGhostIntervalMs);
			addSmallGhost(context, script, offset, whiteProvider);
			// Moves on by 400 ms, which is just past the second flash, since that flash ends at
			// offset + 300.
			currentOffset = offset + minGhostIntervalMs + 100;
		}


		//red fade
		GlScriptObject redEffect = script.addBitmap(redProvider, Math.max(movieDuration - 3000, 0), Math.min(movieDuration, 3000));
		redEffect.setPosition(0f, 0f);
		redEffect.setScaleX(Math.max(1f, 1f/context.getScale()));
		redEffect.setAlphaRange(0f, 0.8f);
	}

}
