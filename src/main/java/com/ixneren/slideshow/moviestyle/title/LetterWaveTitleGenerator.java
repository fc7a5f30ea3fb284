/*
 * Animates a title as a wave running along its letters: each letter's horizontal scale swells to
 * 1.5 times and returns, each starting one step after the previous letter. prepareLetters sets
 * resting widths on the first line, widening the three letters just before the last and narrowing
 * the others. animateLetters pulses around whatever scaleX each letter has at startFrame.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;

class LetterWaveTitleGenerator extends BaseLetterTitleGenerator {
    public LetterWaveTitleGenerator(int id) {
        super("letter_wave", id);
    }

    @Override
    void animateLetters(Context context, TitleGeneratorContext titleContext, GlAnimatedMovieScript script,
                        TextAnimationInfo animationInfo, int startFrame, int duration) {

        int lettersSize = animationInfo.getLetters().size();

        // The step is duration/(n+4) capped at 200, so the last letter's pulse ends (n+2) steps
        // in, within the duration. For 6 letters and duration 2000 the step is 200: letter 0 keys
        // at +0, +300 and +600, and letter 5 at +1000, +1300 and +1600.
        int frameDuration = Math.min(duration / (lettersSize + 4), 200);
        int letterAnimationStart = startFrame + frameDuration;

        for (int letterIndex = 0; letterIndex < lettersSize; letterIndex++) {
            // Adding then subtracting frameDuration gives startFrame + letterIndex*frameDuration.
            // Each pulse spans three steps, so about three neighbouring letters are swelling at
            // once.
            final int letterStart = letterAnimationStart + (letterIndex * frameDuration) - frameDuration;

            final LetterAnimationInfo letterAnimationInfo = animationInfo.getLetters().get(letterIndex);
            GlScriptObject bitmap = letterAnimationInfo.getBitmapObject();
            final float letterScaleX = bitmap.getScaleX(startFrame);
            bitmap.addScaleXKeyframe(letterStart, letterScaleX);
            bitmap.addScaleXKeyframe(letterStart + frameDuration / 2 + frameDuration,
                    letterScaleX * 1.5f);
            bitmap.addScaleXKeyframe(letterStart + frameDuration + frameDuration + frameDuration,
                    letterScaleX);
        }
    }

    @Override
    void prepareLetters(Context context, TextAnimationInfo animationInfo,
                        TitleGeneratorContext titleContext, float aspectRatio) {
        int line0length = animationInfo.getLines()[0].length();
        //for each animation info
        for (LetterAnimationInfo letterAnimationInfo : animationInfo.getLetters()) {
            //if first line
            if (letterAnimationInfo.getLineIndex() == 0) {
                int letterIndex = letterAnimationInfo.getLetterIndex();
                GlScriptObject bitmap = letterAnimationInfo.getBitmapObject();

                // Multipliers depend on the letter index relative to the first line's length. For
                // "HELLO" (length 5), indexes 1 and 3 get 1.25, index 2 gets 1.5, and indexes 0
                // and 4 get 0.9; letters on other lines are left alone.
                if (letterIndex == line0length - 2) {
                    bitmap.setScaleX(bitmap.getScaleX(bitmap.getStartFrame()) * 1.25f);
                } else if (letterIndex == line0length - 3) {
                    bitmap.setScaleX(bitmap.getScaleX(bitmap.getStartFrame()) * 1.5f);
                } else if (letterIndex == line0length - 4) {
                    bitmap.setScaleX(bitmap.getScaleX(bitmap.getStartFrame()) * 1.25f);
                } else {
                    bitmap.setScaleX(bitmap.getScaleX(bitmap.getStartFrame()) * 0.9f);
                }
            }
        }
    }
}
