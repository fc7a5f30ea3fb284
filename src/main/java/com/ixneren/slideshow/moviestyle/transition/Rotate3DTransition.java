/*
 * Flips the slides about the y axis over min(900 ms, 33% of the slide duration). A clone of the
 * frozen exiting slide turns from 0° to 90° in the first half while its x-scale moves toward 0.8
 * and it moves to the centre. A clone of the entering slide then turns from -90° to 0° while its
 * x-scale grows from 0.8 to 1. The original entering object stays transparent until the rotation
 * ends, and getOverlapDuration returns 0 even though getTransitionDuration returns the rotate
 * duration.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class Rotate3DTransition extends CustomTransition {

	public static Rotate3DTransition INSTANCE = new Rotate3DTransition();
	
	private Rotate3DTransition() {
		super("r3d", R.drawable.transition_rotate_3d);
		
		setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
		setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
	}
	
	private int getRotateDuration(int durationMs) {
		// Example: 2400 ms gives 792; 3000 ms gives 990, capped to 900.
		return MathF.minInt(900, (int)(0.33f * durationMs));
	}
	
	@Override
	public void applyTransition(Context context,
			GlAnimatedMovieScript script, GlScriptObject exitingObject,
			GlScriptObject enteringObject, int durationMs, int color, Random random) {
		int startFrame = enteringObject.getStartFrame();
		int rotateDuration = getRotateDuration(durationMs);
		int endFrame = startFrame + rotateDuration;
		
		// This defaults to startFrame, so with no exiting slide the entering clone fills the whole
		// rotation.
		int exitFinish = startFrame;
		if (exitingObject != null) {
			
			int exitDuration = rotateDuration/2;
			exitFinish = startFrame + exitDuration;
			
			GlScriptObject clipedExitingPart = exitingObject.cloneWithRange(startFrame, exitDuration);
			script.appendObject(clipedExitingPart);

			// The starting scale and position are sampled at endFrame, the frame where the whole
			// rotation ends, not at the start.
			clipedExitingPart.setScaleXRange(clipedExitingPart.getScaleX(endFrame), 0.8f);
			Point2F position = clipedExitingPart.getPosition(endFrame);
			clipedExitingPart.setPositionRange(position.x, position.y, 0, 0);
			clipedExitingPart.setRotationYRange(0, 90);
		}
		
		// The entering clone gets the remaining time: 792 splits into 396 + 396, and 793 splits
		// into 396 + 397.
		GlScriptObject clipedEnteringPart = enteringObject.cloneWithRange(exitFinish, rotateDuration - (exitFinish - startFrame));
		script.appendObject(clipedEnteringPart);
		clipedEnteringPart.setScaleXRange(0.8f, 1f);
		clipedEnteringPart.setPosition(0, 0);
		clipedEnteringPart.setRotationYRange(-90, 0);

		enteringObject.addAlphaKeyframe(startFrame, 0f);
		// Alpha stays 0 until one frame before the end and then becomes 1 as the entering clone
		// finishes.
		enteringObject.addAlphaKeyframe(startFrame + rotateDuration - 1, 0f);
		
		enteringObject.addAlphaKeyframe(startFrame + rotateDuration, 1f);
		
	}

	@Override
	public int getTransitionDuration(int durationMs) {
		return getRotateDuration(durationMs);
	}

	@Override
	public int getOverlapDuration(int durationMs) {
		return 0;
	}

}
