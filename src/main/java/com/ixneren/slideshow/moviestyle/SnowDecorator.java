/*
 * Overlays falling snow and a slowly rising snow ground on a finished movie script. decorate adds
 * two snow layers with different loop lengths and rotations, then one ground strip whose rise
 * grows with movie length.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.lib.R;

public class SnowDecorator extends MovieDecorator {

	/**
	 * Splits the movie into numLoops equal pieces plus a final remainder piece. Each piece adds
	 * two flake bitmaps: one moves from y 0 to the scaled 1.5 offset, the other from the scaled
	 * -0.5 offset to 0. For example, 10000 ms with 4000 ms turns gives 2 loops of 5000 ms, and the
	 * third pass gets 0 ms and is skipped.
	 */
	static void addSnowLayer(DirectorContext context, GlAnimatedMovieScript script, int movieDuration, int singleParticleTurnDurationMs, int startRotation) {
		// At least one loop, so a movie shorter than one turn plays a single loop of its full
		// length.
		int numLoops = Math.max(1, movieDuration / singleParticleTurnDurationMs);
		int partialSingleParticleDurationMs = movieDuration / numLoops;

		float scale = context.getScale();
		int offset = 0;
		for (int i = 0; i <= numLoops; i++) {
			// The last pass takes whatever the integer division left over.
			int thisLoopDurationMs = i == numLoops ? movieDuration - offset : partialSingleParticleDurationMs;
			if (thisLoopDurationMs > 0) {
				GlScriptBitmapObject snowScript = script.addResourceBitmap(R.drawable.snow_flakes, offset, thisLoopDurationMs);
				snowScript.setPositionRange(0f, 0f, 0f, GlAnimatedMovieScriptUtil.toClipCoordinateScaled((1f+0.5f), scale));
				snowScript.setScaleX(Math.max(1f, 1f/scale));
				snowScript.setRotationZ(startRotation);
				snowScript.markPrepared();

				GlScriptBitmapObject snowScript2 = script.addResourceBitmap(R.drawable.snow_flakes, offset, thisLoopDurationMs);
				snowScript2.setPositionRange(0f, GlAnimatedMovieScriptUtil.toClipCoordinateScaled((-0.5f), scale), 0f, 0f);
				snowScript2.setScaleX(Math.max(1f, 1f/scale));
				snowScript2.setRotationZ(startRotation);
				snowScript2.markPrepared();
			}
			offset += thisLoopDurationMs;
		}
	}

	@Override
	public void decorate(GlAnimatedMovieScript script, DirectorContext context) {
		int movieDuration = script.getDuration();
		addSnowLayer(context, script, movieDuration, 4000, 0);
		addSnowLayer(context, script, movieDuration, 5000, 90);

		float t = 3000;
		float maxT = 15000;

		// The movie length is mapped from 3000..15000 ms to 0..1, clamped, then mapped to a rise
		// of 0..0.12; for example, 9000 ms gives 0.5 and a rise of 0.06, and 15000 ms or more
		// gives 0.12.
		float distance = Range2F.remap(0f, 1f, Range2F.clampFloat(Range2F.remap(t, maxT, movieDuration, 0f, 1f), 0f, 1f), 0f, 0.12f);

		GlScriptBitmapObject groundScript = script.addResourceBitmap(R.drawable.snow_ground, 0, movieDuration);

		float scale = context.getScale();
		groundScript.setPositionRange(0f, GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.9f, scale), 0f, GlAnimatedMovieScriptUtil.toClipCoordinateScaled(0.9f - distance, scale));
		// The X scale is 1/scale when scale is below 1 and 1 otherwise; for example, a scale of
		// 0.5 gives 2.
		groundScript.setScaleX(Math.max(1f, 1f/scale));
		groundScript.markPrepared();
	}
}
