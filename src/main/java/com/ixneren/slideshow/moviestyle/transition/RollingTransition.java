/*
 * Reveals the entering slide as three vertical strips, each a time-limited clone of the entering
 * object that slides from one strip width to the left into its own third. The strips start one
 * increment apart over min(800 ms, a third of the slide duration). The original entering object
 * stays transparent until the roll's last frame, then shows at full alpha as the clones end.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class RollingTransition extends CustomTransition {
	
	public static RollingTransition INSTANCE = new RollingTransition();
	
	private final static Interpolator interpolator = new DecelerateInterpolator();

	private RollingTransition() {
		super("rolling", R.drawable.transition_rolling);
		
		setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
		setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
	}
	
	private int getRollingDuration(int durationMs) {
		// Example: 1800 ms gives 600; 3000 ms gives 1000, capped to 800.
		return Math.min(800, durationMs / 3);
	}

	@Override
	public void applyTransition(Context context,
			GlAnimatedMovieScript script, GlScriptObject exitingObject,
			GlScriptObject enteringObject, int durationMs, int color, Random random) {
		int rollingDuration = getRollingDuration(durationMs);
		
		int count = 3;
		float clipIncrements = 1f/count;
		// With 600 ms each increment is 200, so strip 0 starts at once and lasts 600, and strip 2
		// starts at +400 and lasts 200; all strips end together.
		int countTimeIncrements = (int) (rollingDuration/3f);
		
		int startFrame = enteringObject.getStartFrame();
		// Strips are cloned and appended from right to left.
		for (int i = count-1; i >= 0; i--) {
			
			int screenStartFrame = startFrame + i * countTimeIncrements;
			int duration = rollingDuration - (i * countTimeIncrements);
			GlScriptObject clppedEnteringPart = enteringObject.cloneWithRange(screenStartFrame, duration);
			script.appendObject(clppedEnteringPart);
			
			// The clip rectangle is in 0..1 units; strip 1 covers 1/3 to 2/3 of the width.
			clppedEnteringPart.setClipRect(i * clipIncrements, 0, (i+1) * clipIncrements, 1);
			
			// xRight is strip i's centre in clip coordinates and xLeft is one strip width further
			// left. For strip 0, xLeft lies beyond the left edge, at -1/6 before conversion.
			float xRight = GlAnimatedMovieScriptUtil.toClipCoordinateX((i+0.5f)*clipIncrements);
			float xLeft = GlAnimatedMovieScriptUtil.toClipCoordinateX((i-0.5f)*clipIncrements);
			
			clppedEnteringPart.setPositionRangeWithInterpolator(xLeft, 0, xRight, 0, interpolator);
			// This keyframe puts the strip at its slot one increment after the strip starts, not
			// at the end of its range.
			clppedEnteringPart.addPositionKeyframeWithInterpolator(
					screenStartFrame + countTimeIncrements, xRight, 0, interpolator);
			
			clppedEnteringPart.setScaleX(clipIncrements);
			clppedEnteringPart.setAlpha(1f);
			
		}
		
		enteringObject.addAlphaKeyframe(startFrame, 0f);
		// Alpha stays 0 until one frame before the end and then jumps to 1, so there is no
		// crossfade with the strips.
		enteringObject.addAlphaKeyframe(startFrame + rollingDuration - 1, 0f);
		enteringObject.addAlphaKeyframe(startFrame + rollingDuration, 1f);
	}

	@Override
	public int getTransitionDuration(int durationMs) {
		return getRollingDuration(durationMs);
	}

	@Override
	public int getOverlapDuration(int durationMs) {
		return getRollingDuration(durationMs);
	}

}
