/*
 * Makes each title letter blink at random: every letter's bitmap gets a chain of alpha keyframes
 * alternating between 0 and 1 over the first half of the duration, and prepareLetters gives about
 * a third of the letters a random starting alpha below 1.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;

import java.util.Random;

class PoppingLettersTitleGenerator extends BaseLetterTitleGenerator {

	public PoppingLettersTitleGenerator(int nameResId) {
		super("popping_letters", nameResId);
	}

	@Override
	void animateLetters(Context context,
			TitleGeneratorContext titleGeneratorContext,
			GlAnimatedMovieScript movieScript, TextAnimationInfo animationInfo,
			int startFrame, int duration) {

		int letterCount = animationInfo.getLetters().size();

		int animationDurationFrames = (int)(duration * 0.5f);
		// shortest time a letter stays hidden or visible
		int minAnimationDuration = (int)Math.min(Math.max(animationDurationFrames*0.1f, 500), animationDurationFrames*0.3f);
		Random random = titleGeneratorContext.getRandom();

		for (int i = 0; i < letterCount; i++) {
			LetterAnimationInfo letterAnimationInfo = animationInfo.getLetters().get(i);
			GlScriptObject bitmapObject = letterAnimationInfo.getBitmapObject();
			int frames = 0;
			bitmapObject.addAlphaKeyframe(startFrame, 0.0f);
			// Each pass adds a 0 keyframe, then a 1 keyframe, each min to min + half/3 − 1 frames
			// after the previous one and clamped into the half duration, so a letter whose loop
			// runs ends visible. Example: duration 4000 gives half 2000 and min 500 (200 raised to
			// 500, under the 600 cap). The first 0 keyframe falls in 500..1165, and passes repeat
			// while the last 1 keyframe is before frame 1000.
			while (frames < animationDurationFrames - 2 * minAnimationDuration) {
				int fadeOutTime = frames + (random.nextInt(animationDurationFrames / 3) + minAnimationDuration);
				if (fadeOutTime > animationDurationFrames - minAnimationDuration) {
					fadeOutTime = animationDurationFrames - minAnimationDuration;
				}
				bitmapObject.addAlphaKeyframe(startFrame + fadeOutTime, 0.0f);
				int fadeInTime = fadeOutTime + (random.nextInt(animationDurationFrames / 3) + minAnimationDuration);
				if (fadeInTime > animationDurationFrames) {
					fadeInTime = animationDurationFrames;
				}
				bitmapObject.addAlphaKeyframe(startFrame + fadeInTime, 1.0f);
				frames = fadeInTime;
			}

		}
	}

	@Override
	void prepareLetters(Context applicationContext,
			TextAnimationInfo animationInfo,
			TitleGeneratorContext titleGeneratorContext, float aspectRatio) {
		Random random = titleGeneratorContext.getRandom();
		for (LetterAnimationInfo letterAnimationInfo : animationInfo.getLetters()) {
			GlScriptObject bitmapObject = letterAnimationInfo.getBitmapObject();
			float previousAlpha = random.nextFloat() * 3;
			if (previousAlpha < 1) {
				bitmapObject.setAlpha(previousAlpha);
			}
		}
	}

}
