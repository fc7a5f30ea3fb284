/*
 * Builds a title animation in which letters fade in one after another and later fade out in the
 * same order, with short flashes of rotated letter copies around each entrance and exit.
 * prepareLetters trims the letter list. It keeps the first half of a one-line title, or the first
 * line plus half the second. When enough letters were cut, it stacks two of the dropped ones over
 * the last kept letter. animateLetters times every letter in the list from the duration, and
 * addLoopKeyframes gives one copy a single fade-in/fade-out pulse at a letter's position.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.Point2F;
import com.ixneren.common.math.Range2F;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class InfinityTitleGenerator extends BaseLetterTitleGenerator {
    public InfinityTitleGenerator(int id) {
        super("infinity", id);
    }

    @Override
    void animateLetters(Context context, TitleGeneratorContext titleContext, GlAnimatedMovieScript script,
                        TextAnimationInfo animationInfo, int startFrame, int duration) {
        int lettersSize = animationInfo.getLetters().size();
        // Lead-in before the first letter and tail after the last are capped at 500 and 200 but
        // shrink with short durations: duration 5000 gives 500 and 200, duration 2000 gives 200
        // and 80.
        int initDelay = Math.min(500, duration / 10);
        int endDelay = Math.min(200, duration / 25);
        int letterInit = startFrame + initDelay;
        int sum = lettersSize * 2 + 6;
        // The remaining time is split into 2n+6 slots of at most 300 frames: with 4 letters and
        // duration 5000, (5000-700)/14 = 307, so 300.
        int durationForLetters = Math.min(300, (duration - initDelay - endDelay) / sum);
        int animatedLetterSeparation = 0;
        // letterEnd is when the first letter starts fading out, and later letters leave one slot
        // apart. With the numbers above it is startFrame+3000, and the fourth letter is gone by
        // startFrame+3975, before the 200-frame tail.
        int letterEnd = (startFrame + duration) - endDelay - (durationForLetters * (lettersSize + 2));
        float numOfLoops = 13;
        List<GlScriptBitmapObject> loops = new ArrayList<>();
        Random rand = titleContext.getRandom();
        // Creates 13 invisible copies, each taking a random letter's bitmap provider and scaleX
        // and living for the whole duration. They are used as a ring by all letters, so one copy
        // can receive several separate pulses.
        for (int i = 0; i < numOfLoops; i++) {
            int letterIndex = (int) (rand.nextFloat() * lettersSize);
            letterIndex = Range2F.clampInt(letterIndex, 0, lettersSize - 1);
            GlScriptBitmapObject originalLoop = animationInfo.getLetters().get(letterIndex).getBitmapObject();
            GlScriptBitmapObject newLoop = script.addBitmap(originalLoop.getProvider(),
                    startFrame, duration);
            newLoop.setAlpha(0f);
            newLoop.setScaleX(originalLoop.getScaleX(startFrame));
            loops.add(newLoop);
        }

        // Pulse half-length is a quarter slot, 75 frames for a 300-frame slot. Pulses are only
        // added when this exceeds 20, i.e. slots of 84 frames or more; otherwise letters just
        // fade.
        animatedLetterSeparation = durationForLetters / 4;

        int loopCount = 0;
        for (int letterIndex = 0; letterIndex < lettersSize; letterIndex++) {
            GlScriptBitmapObject letterSource = animationInfo.getLetters().get(letterIndex)
                    .getBitmapObject();
            int letterStart = letterInit + (letterIndex * durationForLetters);
            // Entrances and exits are both staggered by one slot per letter, so letters leave in
            // the order they arrived.
            int letterEndWithHoles = letterEnd + (letterIndex * durationForLetters);
            if (animatedLetterSeparation > 20) {
                // The three entrance pulses begin 2, 1 and 0 half-lengths before letterStart, e.g.
                // 150, 75 and 0 frames early. Each lasts two half-lengths, so they overlap while
                // the letter fades in.
                for (int kLoop = 2; kLoop >= 0; kLoop--) {
                    GlScriptBitmapObject loop = loops.get(loopCount);
                    // Ring index advances after each use and wraps at 13.
                    loopCount = ++loopCount % loops.size();
                    int offset = kLoop * animatedLetterSeparation;
                    int loopStart = letterStart - offset;
                    addLoopKeyframes(loop, letterSource, loopStart, animatedLetterSeparation, rand);
                }
            }

            // The letter stays transparent outside its own window. It fades in over the
            // half-length ending at letterStart, stays opaque through letterEndWithHoles, then
            // fades out over one more half-length.
            letterSource.setAlphaRange(0f, 0f);
            letterSource.addAlphaKeyframe(letterStart - animatedLetterSeparation, 0f);
            letterSource.addAlphaKeyframe(letterStart, 1f);
            letterSource.addAlphaKeyframe(letterEndWithHoles, 1f);
            letterSource.addAlphaKeyframe(letterEndWithHoles + animatedLetterSeparation, 0f);
            // Extra step per letter, taken even when no pulses were added, so each letter moves
            // the ring on by four positions.
            loopCount = ++loopCount % loops.size();
        }

        // Exit pulses reuse the ring, continuing from where the entrance pass stopped.
        if (animatedLetterSeparation > 20) {
            for (int letterIndex = 0; letterIndex < lettersSize; letterIndex++) {
                GlScriptBitmapObject letterSource = animationInfo.getLetters().get(letterIndex).
                        getBitmapObject();
                int letterStart = letterEnd + (letterIndex * durationForLetters);
                for (int kLoop = 2; kLoop >= 0; kLoop--) {
                    GlScriptBitmapObject loop = loops.get(loopCount);
                    loopCount = ++loopCount % loops.size();
                    int offset = kLoop * animatedLetterSeparation;
                    // Order is reversed from the entrance: kLoop 2 starts at the letter's exit
                    // time and kLoop 0 two half-lengths earlier, so the pulses surround the
                    // fade-out.
                    int loopStart = letterStart - 2 * animatedLetterSeparation + offset;
                    addLoopKeyframes(loop, letterSource, loopStart, animatedLetterSeparation, rand);
                }
            }
        }
    }

    /**
     * Gives one copy a pulse spanning 2*loopDuration frames: alpha 0, then 0.75 a quarter in, 1 at
     * the middle, 0.75 three quarters in, and 0 one frame before the span ends. For example,
     * loopStart 500 and loopDuration 75 give keys at 500, 537, 575, 612 and 649. Rotation is a
     * random quarter turn held for the pulse, and position is the letter's position at its start
     * frame.
     */
    private static void addLoopKeyframes(GlScriptBitmapObject loop, GlScriptBitmapObject letterSource, int loopStart, int loopDuration,
                                         Random rand) {
        int loopMiddle = loopStart + loopDuration;
        int loopEnd = loopStart + 2 * loopDuration - 1;
        loop.addAlphaKeyframe(loopStart, 0f);
        loop.addAlphaKeyframe((loopStart + loopMiddle) / 2, 0.75f);
        loop.addAlphaKeyframe(loopMiddle, 1f);
        loop.addAlphaKeyframe((loopMiddle + loopEnd) / 2, 0.75f);
        loop.addAlphaKeyframe(loopEnd, 0f);

        float angle = (int) (rand.nextFloat() * 4) * 90;
        loop.addRotationZKeyframe(loopStart, angle);
        loop.addRotationZKeyframe(loopEnd, angle);

        Point2F position = letterSource.getPosition(letterSource.getStartFrame());
        loop.addPointKeyframe(loopStart, position);
        loop.addPointKeyframe(loopEnd, position);
    }

    @Override
    void prepareLetters(Context context, final TextAnimationInfo animationInfo,
                        TitleGeneratorContext titleContext, float aspectRatio) {
        List<LetterAnimationInfo> originalLetters = new ArrayList<>();
        List<LetterAnimationInfo> loopLetters = animationInfo.getLetters();
        int indexLettersMax;

        if (animationInfo.getLines().length == 0) {
            return;
        } else if (animationInfo.getLines().length == 1) {
            indexLettersMax = animationInfo.getLines()[0].length() / 2;
        } else {
            indexLettersMax = (animationInfo.getLines()[0].length() +
                    animationInfo.getLines()[1].length() / 2);
        }

        // Pops letters off the end, so originalLetters holds them in reverse: for one-line
        // "INFINITY" (keep 4) it becomes Y, T, I, N.
        while (loopLetters.size() > indexLettersMax) {
            originalLetters.add(loopLetters.remove(loopLetters.size() - 1));
        }

        // Overlay happens only when something was kept and at least three letters were cut;
        // otherwise the list is just truncated.
        boolean loopsGenerated = (loopLetters.size() > 0) & (originalLetters.size() > 2);
        if (loopsGenerated) {
            // The last kept letter is dimmed to half alpha and used as anchor. The title's last
            // letter is appended rotated 90° and its second-to-last rotated 180°, both at the
            // anchor position, so for "INFINITY" the Y and T sit over the second I. Other dropped
            // letters are not put back into the list.
            GlScriptObject bitmapInfo = loopLetters.get(loopLetters.size() - 1).getBitmapObject();
            Point2F position = bitmapInfo.getPosition(bitmapInfo.getStartFrame());
            bitmapInfo.setAlpha(0.5f);

            LetterAnimationInfo horizontalLetterInfo = originalLetters.get(0);
            GlScriptObject horizontalLetter = horizontalLetterInfo.getBitmapObject();
            loopLetters.add(horizontalLetterInfo);
            horizontalLetter.setRotationZ(90f);
            horizontalLetter.setAlpha(0.75f);
            horizontalLetter.setPositionFromPoint(position);

            LetterAnimationInfo verticalLetterInfo = originalLetters.get(1);
            GlScriptObject verticalLetter = verticalLetterInfo.getBitmapObject();
            loopLetters.add(verticalLetterInfo);
            verticalLetter.setRotationZ(180f);
            verticalLetter.setAlpha(1f);
            verticalLetter.setPositionFromPoint(position);
        }
    }
}
