/*
 * Lays title letters along a closed curve, either a near-full circle or a heart outline, and
 * animates them onto it and around it. computePathPositions flattens the multi-line layout into
 * one distance per letter, builds the path and relates the two lengths. prepareLetters uses that
 * result to pose each letter statically on the path. animateLetters keyframes a move from the
 * laid-out positions onto the path, followed by a slow orbit. The first line's direction decides
 * whether lines are reversed and which way letters travel.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.slideshow.model.SlideTitle;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

public class PathTitleGenerator extends BaseLetterTitleGenerator {
    private Shape shape;
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Available path shapes
     */
    public enum Shape {
        CIRCLE,
        HEART;
    }

    /**
     * Creates a new {@link PathTitleGenerator} with the given shape.
     */
    public PathTitleGenerator(Shape shape, int id) {
        // The generator name embeds the enum constant, e.g. "shape_HEART".
        super("shape_" + shape.name(), id);
        this.shape = shape;
    }

    private PathPositionInfo computePathPositions(float aspectRatio,
                                                  TextAnimationInfo animationInfo) {

        // Records each line's leftmost letter x at start frame, so offsets within a line are
        // measured from its start.
        int numLines = animationInfo.getLines().length;
        float[] lineMinOffsetX = new float[numLines];
        for (int i = 0; i < numLines; i++) {
            lineMinOffsetX[i] = Float.MAX_VALUE;
        }
        for (LetterAnimationInfo letterInfo : animationInfo.getLetters()) {
            GlScriptObject letterBitmap = letterInfo.getBitmapObject();
            Point2F letterPosition = letterBitmap.getPosition(letterBitmap.getStartFrame());

            int lineIndex = letterInfo.getLineIndex();
            lineMinOffsetX[lineIndex] = Math.min(lineMinOffsetX[lineIndex], letterPosition.x);
        }

        float[] letterOffsets = new float[animationInfo.getLetters().size()];
        // The first letter's scaleX stands in as the size of every letter, both as the gap between
        // lines and as the base on-path scale.
        GlScriptObject arbitraryLetter = animationInfo.getLetters().get(0).getBitmapObject();
        float letterScale = arbitraryLetter.getScaleX(arbitraryLetter.getStartFrame());

        List<LetterAnimationInfo> orderedLetters = animationInfo.getLetters();

        // Base direction comes from java.text.Bidi on the first line. For RTL text, lines are
        // taken last to first, keeping list order within each line.
        boolean rtl = !new Bidi(animationInfo.getLines()[0], Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
                .baseIsLeftToRight();
        if (rtl) {
            orderedLetters = new ArrayList<>();
            for (int lineIndex = numLines - 1; lineIndex >= 0; lineIndex--) {
                for (LetterAnimationInfo letterInfo : animationInfo.getLetters()) {
                    if (letterInfo.getLineIndex() == lineIndex) {
                        orderedLetters.add(letterInfo);
                    }
                }
            }
        }

        float offsetY = 0f;
        int ord = 0;
        int lastLineIndex = -1;
        float maxOffsetXInLine = 0f;
        for (LetterAnimationInfo letterInfo : orderedLetters) {
            int lineIndex = letterInfo.getLineIndex();

            GlScriptObject letterBitmap = letterInfo.getBitmapObject();
            Point2F letterPosition = letterBitmap.getPosition(letterBitmap.getStartFrame());
            float offsetX = letterPosition.x - lineMinOffsetX[lineIndex];

            if (lineIndex != lastLineIndex) {
                offsetY = offsetY + maxOffsetXInLine + letterScale;
                maxOffsetXInLine = offsetX;
                lastLineIndex = lineIndex;
            } else {
                maxOffsetXInLine = Math.max(maxOffsetXInLine, offsetX);
            }

            // letterOffsets is indexed in orderedLetters' order, not the original list's.
            letterOffsets[ord++] = offsetX + offsetY;
        }
        float pathMaxLength = offsetY + maxOffsetXInLine + letterScale;

        Path pathToFollow = new Path();
        switch (shape) {
            case CIRCLE:
                // The radius is 0.6*min(1, 1/aspect), 0.3375 at 16:9. The arc starts at 180° and
                // sweeps -359.9°, leaving a 0.1° gap that close() joins.
                float radius = Math.min(1f, 1f / aspectRatio) * 0.6f;
                RectF oval = new RectF(-radius, -radius, radius, radius);
                pathToFollow.addArc(oval, 180f, -1 * (360f - 0.1f));
                pathToFollow.close();
                break;
            case HEART:
                radius = Math.min(1f, 1f / aspectRatio) * 0.7f * 2;
                final String path = "M -0.247 -0.41C -0.325 -0.403 -0.404 -0.354 -0.444 -0.287C -0.5 -0.192 -0.494 -0.085 -0.426 0.014C -0.407 0.042 -0.178 0.321 -0.157 0.342C -0.105 0.394 -0.027 0.416 0.041 0.398C 0.063 0.392 0.096 0.375 0.116 0.36C 0.136 0.346 0.409 0.043 0.434 0.009C 0.47 -0.041 0.486 -0.081 0.491 -0.13C 0.5 -0.215 0.46 -0.305 0.39 -0.358C 0.338 -0.398 0.273 -0.416 0.209 -0.41C 0.152 -0.405 0.111 -0.388 0.061 -0.349C 0.03 -0.325 0.018 -0.317 0.005 -0.317C -0.007 -0.317 -0.019 -0.325 -0.05 -0.349C -0.062 -0.358 -0.081 -0.371 -0.091 -0.377C -0.135 -0.403 -0.193 -0.415 -0.247 -0.41Z";
                // The outline is scaled by 1.4*min(1, 1/aspect), with y negated to flip it
                // vertically.
                pathToFollow = GeneralPath.parse(path).scaleXY(radius, -radius).toPath();
                break;
        }

        PathMeasure pathMeasure = new PathMeasure(pathToFollow, false);

        // lengthScale converts layout distance into path distance, so the full text length maps
        // onto one lap. Letters shrink by the same factor only when the text is longer than the
        // path (lengthScale < 1) and are never enlarged.
        float lengthScale = pathMeasure.getLength() / pathMaxLength;
        PathPositionInfo result = new PathPositionInfo();
        result.measure = pathMeasure;
        result.letters = orderedLetters;
        result.letterOffsets = letterOffsets;
        result.letterScale = letterScale * MathF.minFloat(1f, lengthScale);
        result.pathScale = lengthScale;
        result.rightToLeft = rtl;

        return result;
    }

    @Override
    void animateLetters(Context context, TitleGeneratorContext titleContext,
                        GlAnimatedMovieScript script,
                        TextAnimationInfo animationInfo, int startFrame,
                        int duration) {

        float aspectRatio = script.getAspectRatio();
        PathPositionInfo pathInfo = computePathPositions(aspectRatio, animationInfo);
        // Here pathMaxLength is the measured path length, unlike the text length of the same name
        // inside computePathPositions.
        float pathMaxLength = pathInfo.measure.getLength();

        //Duration for max 10 letters per second
        int maxAnimationTime = 100 * animationInfo.getLetters().size();
        // Letters hold their laid-out spots for positionDuration (100 per letter, at most 30%),
        // then fly onto the path for animationPathDuration (20%, at most 300), then orbit for the
        // rest. Duration 5000 with 10 letters gives 1000, 300 and 3700, so the orbit starts at
        // startFrame+1300.
        int positionDuration = MathF.minInt(maxAnimationTime, (int) (0.3f * duration));
        int startRotationMove = (int) (0.2f * duration);
        int animationPathDuration = MathF.minInt(300, startRotationMove);
        int delayedRotationMove = duration - positionDuration - animationPathDuration;

        int endFrame = startFrame + duration;
        int startPathMoveFrame = startFrame + positionDuration;
        int startRotationMoveFrame = startPathMoveFrame + animationPathDuration;

        float[] position = new float[2];
        float[] tangent = new float[2];

        List<LetterAnimationInfo> orderedLetters = pathInfo.letters;
        GlScriptObject arbitraryLetter =
                animationInfo.getLetters().get(0).getBitmapObject();
        // Same first-letter scale as in computePathPositions, applied to every letter at the start
        // of the fly-in.
        float initialScaleX = arbitraryLetter.getScaleX(arbitraryLetter.getStartFrame());
        for (int i = 0; i < orderedLetters.size(); i++) {
            GlScriptObject letterBitmap = orderedLetters.get(i).getBitmapObject();
            Point2F letterPosition = letterBitmap.getPosition(letterBitmap.getStartFrame());
            // Pins each letter at its own start-frame position, unrotated, until the fly-in
            // begins.
            letterBitmap.addPositionKeyframe(startPathMoveFrame, letterPosition.x,
                    letterPosition.y);
            letterBitmap.addRotationZKeyframe(startPathMoveFrame, 0f);
            letterBitmap.addScaleXKeyframe(startPathMoveFrame, initialScaleX);

            // Path distance for this letter; index i matches because letterOffsets shares
            // orderedLetters' order.
            float offsetX = pathInfo.letterOffsets[i] * pathInfo.pathScale;
            pathInfo.measure.getPosTan(offsetX, position, tangent);

            float angle = (float) -Math.toDegrees(Math.atan2(tangent[1], tangent[0]));
            letterBitmap.addPositionKeyframeWithInterpolator(startRotationMoveFrame, position[0], position[1],
                    decelerateInterpolator);
            letterBitmap.addRotationZKeyframe(startRotationMoveFrame, angle);
            letterBitmap.addScaleXKeyframe(startRotationMoveFrame, pathInfo.letterScale);

            letterBitmap.addScaleXKeyframe(endFrame, pathInfo.letterScale);

            // The orbit is sampled every 16 frames. The step makes each letter travel 0.2 path
            // lengths per 1000 frames: 3700 frames give 231 samples, about 0.74 of a lap. With
            // fewer than two samples no orbit keys are added.
            int pathSamples = delayedRotationMove / 16;
            float pathSampleLength = (delayedRotationMove / 1000f) * pathMaxLength * 0.2f / pathSamples;
            int lastPathFrame = 0;
            for (int kSample = 1; kSample < pathSamples; kSample++) {
                //One sample each 16ms ~ 60 fps
                lastPathFrame = startRotationMoveFrame + kSample * 16;

                // RTL text travels backwards; both directions wrap the distance back into the
                // path's length.
                if (pathInfo.rightToLeft) {
                    offsetX -= pathSampleLength;
                    if (offsetX < 0f) {
                        offsetX += pathMaxLength;
                    }
                } else {
                    offsetX += pathSampleLength;
                    if (offsetX > pathMaxLength) {
                        offsetX -= pathMaxLength;
                    }
                }
                pathInfo.measure.getPosTan(offsetX, position, tangent);
                float newAngle = (float) -Math.toDegrees(Math.atan2(tangent[1], tangent[0]));
                // When the tangent angle jumps by more than 180° from the previous one, it is
                // shifted by a full turn, so the rotation continues instead of swinging back the
                // long way. The accumulated angle can therefore go beyond ±360°.
                float delta = angle - newAngle;
                if (delta > 180f) {
                    newAngle += 360f;
                } else if (delta < -180f) {
                    newAngle -= 360f;
                }
                angle = newAngle;
                letterBitmap.addPositionKeyframeWithInterpolator(lastPathFrame, position[0], position[1], decelerateInterpolator);
                letterBitmap.addRotationZKeyframe(lastPathFrame, angle);
            }

            // Holds the last sampled pose until endFrame. If the orbit loop did not run,
            // lastPathFrame is still 0 and the fly-in pose is held.
            if (lastPathFrame < endFrame) {
                letterBitmap.addPositionKeyframe(endFrame, position[0], position[1]);
                letterBitmap.addRotationZKeyframe(endFrame, angle);
            }
        }

    }

    @Override
    int getLetterDuration(SlideTitle title) {
        int MAX_SPEED = 4; //4 letters per second
        int MILLIS_PER_SECOND = 1000;
        String text = title.getText();
        // Allows 250 ms per character of the title text, spaces included: "HELLO" gives 5*1000/4 =
        // 1250.
        return text.length() * MILLIS_PER_SECOND / MAX_SPEED;
    }

    @Override
    void prepareLetters(Context context,
                        TextAnimationInfo animationInfo, TitleGeneratorContext titleContext,
                        float aspectRatio) {
        // Static pose without keyframes: each letter sits on the path at its scaled distance,
        // rotated to the tangent and sized to the on-path scale.
        PathPositionInfo pathInfo = computePathPositions(aspectRatio, animationInfo);
        float[] position = new float[2];
        float[] tangent = new float[2];

        List<LetterAnimationInfo> orderedLetters = pathInfo.letters;
        for (int i = 0; i < orderedLetters.size(); i++) {
            GlScriptObject letterBitmap = orderedLetters.get(i).getBitmapObject();

            float offsetX = pathInfo.letterOffsets[i] * pathInfo.pathScale;
            pathInfo.measure.getPosTan(offsetX, position, tangent);

            float angle = (float) -Math.toDegrees(Math.atan2(tangent[1], tangent[0]));
            letterBitmap.setPosition(position[0], position[1]);
            letterBitmap.setRotationZ(angle);
            letterBitmap.setScaleX(pathInfo.letterScale);
        }
    }

    /**
     * Result of computePathPositions. letters and letterOffsets share one order, with lines
     * reversed for RTL text. Offsets are in layout units and must be multiplied by pathScale
     * before querying measure, and letterScale is the on-path scaleX.
     */
    static class PathPositionInfo {
        PathMeasure measure;
        List<LetterAnimationInfo> letters;
        float[] letterOffsets;
        float letterScale;
        float pathScale;
        boolean rightToLeft;
    }
}
