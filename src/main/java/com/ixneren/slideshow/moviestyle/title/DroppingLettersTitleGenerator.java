/*
 * Animates a title letter by letter. Each letter falls from above the frame into its resting
 * place, bounces slightly, holds there, and then falls out below. prepareLetters sets the resting
 * layout by giving letters on the first two lines a random drop and tilt. animateLetters then
 * reads each letter's resting position and scale and adds position, rotation and scale keyframes
 * around them. The line index and letter index stagger the start times, so later lines and letters
 * begin to move later.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;

import java.util.Random;

class DroppingLettersTitleGenerator extends BaseLetterTitleGenerator {

	private Interpolator interpolator;
	public DroppingLettersTitleGenerator(int iconResId) {
		super("dropping_letters", iconResId);
		// An accelerating interpolator drives both the drop into place and the final fall, so
		// letters speed up as they move.
		interpolator = new AccelerateInterpolator();
	}


	@Override
	void prepareLetters(Context context, TextAnimationInfo animInfo, TitleGeneratorContext titleContext, float screenAspectRatio) {
		Random r = titleContext.getRandom();
		for (LetterAnimationInfo animationInfo : animInfo.getLetters()) {
			float maxYShift;
			float maxRotation;
			// First-line letters drop up to 0.12 and tilt up to ±7.5 degrees, second-line letters
			// drop up to 0.06 and tilt up to ±4 degrees, and later lines keep their layout.
			if (animationInfo.getLineIndex() == 0) {
				maxYShift = 0.12f;
				maxRotation = 15;
			} else if (animationInfo.getLineIndex() == 1){
				maxYShift = 0.06f;
				maxRotation = 8;
			} else {
				maxYShift = 0;
				maxRotation = 0;
			}

			if (maxYShift != 0) {
				GlScriptObject obj = animationInfo.getBitmapObject();
				Point2F p = obj.getPosition(obj.getStartFrame());
				obj.setPosition(p.x, p.y + r.nextFloat() * maxYShift);
				obj.setRotationZ((r.nextFloat() - 0.5f) * maxRotation);
			}
		}

	}


	@Override
	void animateLetters(Context context, TitleGeneratorContext titleContext, GlAnimatedMovieScript s, TextAnimationInfo animationInfo, int frameStart, int frameCount) {
		// All three durations are min(400, 0.2*frameCount) rounded up; for frameCount 1000 each is
		// 200.
		int animationStartMaxTime = MathF.ceilAwayFromZero(MathF.minFloat(400, 0.2f * frameCount));
		int animationEndMaxTime = MathF.ceilAwayFromZero(MathF.minFloat(400, 0.2f * frameCount));
		int minTimeBetweenLinesStart = MathF.ceilAwayFromZero(MathF.minFloat(400, 0.2f * frameCount));

		// The gap between line start times is shared across the lines. With 400 and two lines,
		// each line begins 200 frames after the one before it.
		int lineAnimationStartGap = minTimeBetweenLinesStart / animationInfo.getLines().length;

		float screenAspectRatio = s.getAspectRatio();

		int frameEnd = frameStart + frameCount;
		Random random = titleContext.getRandom();
		for (LetterAnimationInfo letterInfo : animationInfo.getLetters()) {
			int animationStartDelay = MathF.ceilAwayFromZero(MathF.minFloat(200, 0.1f * frameCount));


			// The start and end heights lie 1.4 times 1/aspectRatio above and below the centre, so
			// letters enter from above and leave downward.
			float ytop = 1 / screenAspectRatio * 1.4f;
			float ybottom = -1/ screenAspectRatio * 1.4f;

			GlScriptObject scriptObject = letterInfo.getBitmapObject();
			// Reads the resting position before any keyframes are added, so it is the position
			// prepareLetters set.
			Point2F position = scriptObject.getPosition(frameStart);
			float scale = scriptObject.getScaleX(scriptObject.getStartFrame());
			float rotation = 0;
			float xOffset = 0.2f;
			float startX = position.x + xOffset * (random.nextFloat() - 0.5f);
			float endX = position.x + xOffset * (random.nextFloat() - 0.5f);

			float startAngle = 200 * (random.nextFloat() - 0.5f);
			float endAngle = 120 * (random.nextFloat() - 0.5f);

			int fallDownGap = 10;
			int firstFallDownTimeMs = lineAnimationStartGap * letterInfo.getLineIndex() + animationStartDelay + letterInfo.getLetterIndex() * fallDownGap;
			int stayOnTopTimeMs = animationEndMaxTime + (-lineAnimationStartGap * letterInfo.getLineIndex() + animationStartDelay);
			int fallDownTimeMs = animationStartMaxTime;

			// Every time is capped so each phase fits before frameEnd. t5 and t6 are forced to be
			// at least 10 frames after t2 and t5, which keeps the keyframe times increasing even
			// when the caps squeeze them together.
			int t1 = Math.min(frameStart + firstFallDownTimeMs, frameEnd - 50);
			int t2 = Math.min(t1, frameEnd - 50);
			int t3 = Math.min(t1 + fallDownTimeMs + firstFallDownTimeMs, frameEnd - 40);
			int t4 = Math.min(frameEnd - stayOnTopTimeMs, frameEnd - 30);
			int t5 = Math.max(t3, t2 + 10);
			int t6 = Math.max(t4, t5 + 10);

			// The letter is pinned above the frame from frameStart until its own drop begins; when
			// the drop starts at frameStart this extra keyframe is skipped.
			if (t2 > frameStart) {
				scriptObject.addPositionKeyframe(frameStart, startX, ytop);
				scriptObject.addRotationZKeyframe(frameStart, rotation + startAngle);
			}

			scriptObject.addPositionKeyframe(t2, startX, ytop);
			scriptObject.addRotationZKeyframe(t2, rotation + startAngle);
			scriptObject.addPositionKeyframeWithInterpolator(t5, position.x, position.y, interpolator);
			scriptObject.addRotationZKeyframe(t5, rotation);
			scriptObject.addScaleXKeyframe(t5, scale);
			int t5_2 = t5 + 40;

			// The bounce dips the scale to 85% at t5+30 and restores it at t5+40. It is added only
			// when it ends before frameEnd.
			if (t5_2 < frameEnd) {
				scriptObject.addScaleXKeyframe(t5 + (int) (0.75f * 40), scale * 0.85f);
				scriptObject.addScaleXKeyframe(t5_2, scale);
			}

			scriptObject.addPositionKeyframe(t6, position.x, position.y);
			scriptObject.addRotationZKeyframe(t6, rotation);

			scriptObject.addPositionKeyframeWithInterpolator(frameEnd, endX, ybottom, interpolator);
			scriptObject.addRotationZKeyframe(frameEnd, rotation + endAngle);
		}
	}
}
