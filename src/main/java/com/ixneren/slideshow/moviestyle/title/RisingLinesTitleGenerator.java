package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;

public class RisingLinesTitleGenerator extends BaseLineTitleGenerator {

	public RisingLinesTitleGenerator(int nameResId) {
		super("rising_lines", nameResId);
	}

	private static final Interpolator accelerateInterpolator =
			new AccelerateInterpolator();
	@Override
	void addAnimations(Context applicationContext,
					   TitleGeneratorContext titleGeneratorContext,
					   GlAnimatedMovieScript movieScript, TextAnimationInfo animationInfo,
					   int startFrame,
					   int duration) {
		int slideDuration = duration / (animationInfo.getLineCount() + 1);
		int overlapDuration = MathF.minInt((int)(slideDuration * 0.3f), 400);
		int slideInTime = slideDuration - overlapDuration;
		int slideOutTime = MathF.minInt((int)(slideDuration * 0.25f), 300);

		float hiddenTop = -1 / movieScript.getAspectRatio() - 0.3f;
		float hiddenBottom = 1 / movieScript.getAspectRatio() + 0.3f;

		int lineCount = animationInfo.getLineCount();
		float slide0Y = animationInfo.getLines().get(0).getObject()
				.getPosition(startFrame).y;
		// With a single line both slots are the same.
		float slide1Y = animationInfo.getLines().size() >= 2 ?
				animationInfo.getLines().get(1).getObject()
						.getPosition(startFrame).y : slide0Y;

		for (LineAnimationInfo lineAnimationInfo
				: animationInfo.getLines()) {

			GlScriptBitmapObject object = lineAnimationInfo.getObject();
			LineBitmapProvider bitmapProvider = (LineBitmapProvider) object.getProvider();
			int index = lineAnimationInfo.getIndex();
			if (index % 2 == 0) {
				bitmapProvider.setStyle(LineStyle.INVERSE);
			}
			int slideInStart = startFrame + index * slideDuration;
			int slideInEnd = slideInStart + overlapDuration;
			int stayEnd = slideInEnd + slideInTime;

			int slideOutStart;
			if (lineAnimationInfo.getIndex() == lineCount - 1) {
				slideOutStart = startFrame + duration - slideOutTime;
			} else {
				// A line starts leaving when the next line reaches slide1Y, at the next line's
				// slideInEnd.
				slideOutStart = slideInStart + slideDuration + overlapDuration;
			}
			int slideOutEnd = slideOutStart + slideOutTime;

			// Later lines switch fully on at their slide-in frame. Early leavers switch off one
			// frame after reaching hiddenBottom.
			if (slideInStart > startFrame) {
				object.addAlphaKeyframe(startFrame, 0);
				object.addAlphaKeyframe(slideInStart - 1, 0);
				object.addAlphaKeyframe(slideInStart, 1);
			}

			if (slideOutEnd < startFrame + duration) {
				object.addAlphaKeyframe(slideOutEnd, 1);
				object.addAlphaKeyframe(slideOutEnd + 1, 0);
				object.addAlphaKeyframe(startFrame + duration, 0);
			}

			Point2F objectPosition = object.getPosition(startFrame);
			object.addPositionKeyframe(slideInStart,
					objectPosition.x, hiddenTop);
			object.addPositionKeyframe(slideInEnd,
					objectPosition.x, slide1Y);
			object.addPositionKeyframe(stayEnd,
					objectPosition.x, slide0Y);
			object.addPositionKeyframe(slideOutStart,
					objectPosition.x, slide0Y);
			object.addPositionKeyframeWithInterpolator(slideOutEnd,
					objectPosition.x, hiddenBottom, accelerateInterpolator);

		}
	}

	@Override
	LayoutGuidelines createGuidelines(TextAnimationInfo animationInfo, float aspectRatio) {
		LayoutGuidelines guidelines = new LayoutGuidelines(0.8f, 3, 0.7f);

		if (isRightToLeft(animationInfo)) {
			guidelines.setHAlign(TextHelper.HAlign.RIGHT, 0.9f);
		} else {
			guidelines.setHAlign(TextHelper.HAlign.LEFT, -0.9f);
		}

		guidelines.setVAlign(TextHelper.VAlign.TOP, 1.0f / aspectRatio * 0.8f);
		return guidelines;
	}

	@Override
	void layoutLines(Context applicationContext,
					 TextAnimationInfo animationInfo,
					 TitleGeneratorContext titleGeneratorContext, float aspectRatio) {

		for (int i = 0 ; i < animationInfo.getLines().size(); i++) {
			LineAnimationInfo lineAnimationInfo = animationInfo.getLines().get(i);
			GlScriptBitmapObject bitmapObject = lineAnimationInfo.getObject();
			if (bitmapObject != null) {
				if (lineAnimationInfo.getIndex() == 0) {
					((LineBitmapProvider)bitmapObject.getProvider()).setStyle(LineStyle.INVERSE);
				} else if (lineAnimationInfo.getIndex() == 1) {
					Point2F firstLinePosition = bitmapObject.getPosition(bitmapObject.getStartFrame());
					bitmapObject.setPosition(firstLinePosition.x, 0);
				}
				else {
					bitmapObject.setAlpha(0);
				}
			}
		}
	}
}
