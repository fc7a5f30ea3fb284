/*
 * Ripples both slides over min(4000 ms, 33% of the slide duration) and plays the preinstalled
 * ripple sound at the entering slide's first frame. The exiting slide's ripple builds from 0 to
 * full strength in the first quarter and stays there. The entering slide fades in from transparent
 * while its ripple stays at full strength until three quarters, then settles to 0. Transition and
 * overlap durations are equal, so both slides move throughout.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;

import com.ixneren.common.android.Files;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.PreInstalledSoundEffect;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class RippleTransition extends CustomTransition {

	public static RippleTransition INSTANCE = new RippleTransition();
	
	private RippleTransition() {
		super("ripple:", R.drawable.transition_ripple);
		
		this.setExitingMovement(ExitingObjectMovement.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
		this.setEnteringMovement(EnteringObjectMovement.START_MOVING_IMMEDIATELY);
	}
	
	private int getRippleDuration(int durationMs) {
		// Example: 6000 ms gives 1980; 15000 ms gives 4950, capped to 4000.
		return MathF.minInt(4000, (int)(0.33f * durationMs));
	}
	
	@Override
	public void applyTransition(Context context, GlAnimatedMovieScript script, GlScriptObject exitingObject,
			GlScriptObject enteringObject, int durationMs, int color, Random random) {
		
		int rippleDuration = getOverlapDuration(durationMs);

		int startFrame = enteringObject.getStartFrame();
		PreInstalledSoundEffect sound = PreInstalledSoundEffect.RIPPLE;
		script.addAudioEffect(sound.getShortName(), startFrame, sound.getDurationMs(), Files.getSoundFile(context, sound.getFileName()), sound.getVolume());

		// With no exiting slide, only the entering slide ripples and fades in.
		if (exitingObject != null) {
			exitingObject.addEffect(GlScriptObject.Effect.RIPPLE, startFrame, startFrame + rippleDuration);
			exitingObject.addStrengthKeyframe(startFrame, 0);
			exitingObject.addStrengthKeyframe(startFrame + rippleDuration/4, 1);
			exitingObject.addStrengthKeyframe(startFrame + rippleDuration, 1);
		}

		enteringObject.addAlphaKeyframe(startFrame, 0f);
		// The alpha reaches only 0.25 at the midpoint, so most of the fade-in happens in the
		// second half.
		enteringObject.addAlphaKeyframe(startFrame + rippleDuration/2, 0.25f);
		enteringObject.addAlphaKeyframe(startFrame + rippleDuration, 1f);
		enteringObject.addEffect(GlScriptObject.Effect.RIPPLE, startFrame, startFrame + rippleDuration);
		enteringObject.addStrengthKeyframe(startFrame, 1);
		// Integer division happens first: 1980/4 = 495, times 3 = 1485 ms after the start.
		enteringObject.addStrengthKeyframe(startFrame + 3 * (rippleDuration/4), 1);
		enteringObject.addStrengthKeyframe(startFrame + rippleDuration, 0);
	}

	@Override
	public int getTransitionDuration(int durationMs) {
		return getRippleDuration(durationMs);
	}

	@Override
	public int getOverlapDuration(int durationMs) {
		return getRippleDuration(durationMs);
	}

}
