/*
 * Animates a title word by word. Each word flies in along a curved path, lands at the centre, and
 * is pushed down as later words arrive, alternating entry sides. Two objects play each word. A
 * temporary copy made with s.addBitmap follows the flight path. The word's own object stays hidden
 * until that copy lands, and then shows at the centre and steps downward with each later word.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Path;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;

public class DroppingWordsTitleGenerator extends BaseWordTitleGenerator {


	public DroppingWordsTitleGenerator(int iconResId) {
		super("dropping_words", iconResId);
	}



	@Override
	LayoutGuidelines createGuidelines(TextAnimationInfo animationInfo, float screenAspectRatio) {
		return new LayoutGuidelines(0.9f, 2, 0.9f);
	}

	@Override
	void prepareLines(Context context, TextAnimationInfo animationInfo, TitleGeneratorContext titleContext, float screenAspectRatio) {
		// The first word is shown shifted and rotated 30 degrees, and the other words start fully
		// transparent.
		GlScriptObject obj = animationInfo.getWords().get(0).getObject();
		obj.setPosition(0.4f, 0.3f);
		obj.setRotationZ(30);

		for (int i = 1; i < animationInfo.getWords().size(); i++) {
			animationInfo.getWords().get(i).getObject().setAlpha(0);
		}

	}

	@Override
	void animateText(Context context, TitleGeneratorContext titleContext, GlAnimatedMovieScript s, TextAnimationInfo animationInfo, int frameStart, int frameCount) {
		int wordCount = animationInfo.getWords().size();

		// Each word gets an equal slot of frames, and its fly-in uses min(0.3*slot, 300) frames of
		// that slot. For example, with frameCount 1200 and three words, the slot is 400 and the
		// fly-in is 120.
		int frameGapBetweenAnimStarts = frameCount / wordCount;

		int animationLength = (int) MathF.minFloat(frameGapBetweenAnimStarts * 0.3f, 300);

		final float h = 1.2f * 1/ s.getAspectRatio();

		// Both paths are quadratic curves that end at the origin. They start 1.6 to the right or
		// left at height h, which is 1.2 times 1/aspectRatio.
		Path rightPath = new Path();
		rightPath.moveTo(1.6f, h);
		rightPath.quadTo(0, h, 0, 0);

		Path leftBottomPath = new Path();
		leftBottomPath.moveTo(-1.6f, h);
		leftBottomPath.quadTo(0, h, 0, 0);

		for (int i = 0; i < wordCount; i++) {
			WordAnimationInfo wordAnimationInfo = animationInfo.getWords().get(i);
			GlScriptBitmapObject obj = wordAnimationInfo.getObject();
			float scale = obj.getScaleX(obj.getStartFrame());
			// This is the word height relative to its width-based scale, and each later word
			// pushes the word down by 1.6 times this value.
			float relativeScale = scale/wordAnimationInfo.getAspectRatio();

			int animStart = frameStart + i * frameGapBetweenAnimStarts;
			int animEnd = animStart + animationLength;

			// The static word stays at alpha 0 until the last frame of its fly-in and becomes
			// opaque on the landing frame, taking over from the moving copy.
			obj.addAlphaKeyframe(frameStart, 0);
			obj.addAlphaKeyframe(animEnd - 1, 0);
			obj.addAlphaKeyframe(animEnd, 1);

			GlScriptObject movingObject = s.addBitmap(obj.getProvider(), animStart, animationLength);

			movingObject.setScaleX(scale);

			// Even-indexed words enter from the right turning from 60 degrees, and odd-indexed
			// words enter from the left turning from -60 degrees.
			if (i % 2 == 0) {
				movingObject.setPositionPath(rightPath);
				movingObject.setRotationZRange(60, 0);
			} else {
				movingObject.setPositionPath(leftBottomPath);
				movingObject.setRotationZRange(-60, 0);
			}

			obj.addPositionKeyframe(animEnd, 0, 0);
			int t = animEnd;
			int animStartOfDisappearAnim = animStart + frameGapBetweenAnimStarts;
			int fullDisappearAnimationLength = (int) (0.7f * animationLength);
			float ypos = 0;

			// For each later word, this word holds still until 70% into that word's fly-in and
			// then slides down, finishing as that word lands. In the example, word 0 moves down
			// between frames 484 and 520, and again between 884 and 920.
			for (int j=i+1; j<wordCount; j++) {
				obj.addPositionKeyframe(animStartOfDisappearAnim + fullDisappearAnimationLength, 0, ypos);
				ypos -= 1.6f*relativeScale;
				t = animStartOfDisappearAnim + animationLength;
				obj.addPositionKeyframe(t, 0, ypos);
				animStartOfDisappearAnim += frameGapBetweenAnimStarts;

			}

			int animEnd2 = frameStart + frameCount;
			// Adds a final keyframe that holds the last position to the end of the title when the
			// last move ends earlier.
			if (t < animEnd2) {
				obj.addPositionKeyframe(animEnd2, 0, ypos);
			}

		}

	}
}
