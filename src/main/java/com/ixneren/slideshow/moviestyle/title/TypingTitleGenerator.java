/*
 * Animates a title as if it were being typed: letters appear one at a time at a steady pace after
 * a short delay. A cursor bitmap jumps to each letter as it appears and flips sides for
 * right-to-left text. The cursor is drawn into its own small bitmap shaped like the first letter,
 * so it scales with the text. drawOverlay draws a cursor bar for the still preview.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.Point2F;
import com.ixneren.common.math.Range2F;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

class TypingTitleGenerator extends BaseLetterTitleGenerator {

  public TypingTitleGenerator(int drawableId) {
    super("typing", drawableId);
  }

  @Override
  void animateLetters(Context context, TitleGeneratorContext gc,
      GlAnimatedMovieScript script,
      TextAnimationInfo info, int startFrame, int duration) {
    // The cursor takes the first letter's aspect ratio and scale, so the title needs at least one
    // letter.
    GlScriptBitmapObject obj = info.getLetters().get(0).getBitmapObject();
    float objWidth = obj.getAspectRatio(context);

    float scaleX = obj.getScaleX(obj.getStartFrame());

    // 64 pixels wide with the first letter's aspect ratio; text is sized to the full height so "M"
    // gives a stroke width that fits.
    Bitmap bitmap = Bitmap.createBitmap(64, (int)(64f / objWidth), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();

    paint.setTypeface(getTypeface(context, gc.getTitle()));
    paint.setTextSize(bitmap.getHeight());

    float mWidth = TextHelper.measureTextWidth("M", paint);

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(getColor(gc));
    paint.setStrokeWidth(mWidth * 0.15f);

    // Right edge of an M-wide box centred in the bitmap; with mWidth 40, x = 64 - 12 = 52.
    float x = bitmap.getWidth() - (bitmap.getWidth() - mWidth) / 2f;

    // text cursor: a vertical line that follows the typed letters
    canvas.drawLine(x, 0f, x, canvas.getHeight(), paint);

    GlScriptObject o = script.addMemoryBitmap(bitmap, startFrame, duration);
    o.setScaleX(scaleX);
    // Hidden until the first letter appears.
    o.setAlpha(0);

    int letterCount = info.getLetters().size();

    // E.g. duration 9000 with 20 letters: delay 900, pause 3000, and (9000 - 3900) / 20 = 255
    // frames per letter.
    int startDelay = Math.min(1000, duration / 10);
    int endPause = Math.min(5000, duration / 3);
    // At most 400 frames per letter, however long the title runs.
    int framesPerLetter = Math.min(400, (duration - startDelay - endPause) / letterCount);

    boolean leftToRight = true;
    for (int i = 0; i < letterCount; i++) {
      int frameIndex = startFrame + startDelay + i * framesPerLetter;
      LetterAnimationInfo lai = info.getLetters().get(i);
      GlScriptObject letterObj = lai.getBitmapObject();

      // Each letter switches from invisible to visible within one frame.
      letterObj.setAlphaRange(0, 1);
      letterObj.addAlphaKeyframe(frameIndex, 0);
      letterObj.addAlphaKeyframe(frameIndex + 1, 1);

      Point2F p2 = letterObj.getPosition(frameIndex);

      if (letterCount > 1) {
        // The previous direction is passed as the default, so neutral letters such as spaces or
        // punctuation keep the current direction instead of resetting it.
        Bidi bidi = new Bidi(lai.getLetter(), leftToRight ? Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT : Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
        if (bidi.isRightToLeft()) {
          leftToRight = false;
        } else if (bidi.isLeftToRight()) {
          leftToRight = true;
        }

        // A negative scale mirrors the cursor bitmap, moving its line from the right side of the
        // letter to the left.
        if (leftToRight) {
          o.addScaleXKeyframe(frameIndex, scaleX);
          o.addScaleXKeyframe(frameIndex + framesPerLetter - 1, scaleX);
        } else {
          o.addScaleXKeyframe(frameIndex, -scaleX);
          o.addScaleXKeyframe(frameIndex + framesPerLetter - 1, -scaleX);
        }

        // Paired keyframes hold the cursor on this letter for its whole slot.
        o.addPositionKeyframe(frameIndex, p2.x, p2.y);
        o.addPositionKeyframe(frameIndex + framesPerLetter - 1, p2.x, p2.y);

        // The cursor fades in at the first letter and out one frame after the last letter's slot;
        // a single-letter title gets no cursor keyframes, so the cursor stays hidden.
        if (i == 0) {
          o.addAlphaKeyframe(frameIndex - 1, 0);
          o.addAlphaKeyframe(frameIndex , 1);
        } else if (i == letterCount - 1) {
          o.addAlphaKeyframe(frameIndex + framesPerLetter - 1, 1);
          o.addAlphaKeyframe(frameIndex + framesPerLetter, 0);
        }

      }
    }
  }

  @Override
  void drawOverlay(Context context, TextAnimationInfo info,
      TitleGeneratorContext generatorContext, Canvas canvas) {
    String[] titleLines = info.getLines();
    // No overlay when the first line has fewer than two characters.
    if (titleLines[0].length() < 2) {
      return;
    }

    List<GlScriptBitmapObject> firstLine = new ArrayList<GlScriptBitmapObject>();
    List<Point2F> firstLineLetterPositions = new ArrayList<Point2F>();

    for (LetterAnimationInfo lai : info.getLetters()) {
      if (lai.getLineIndex() == 0) {
        GlScriptBitmapObject o = lai.getBitmapObject();
        firstLine.add(o);
        firstLineLetterPositions.add(o.getPosition(o.getStartFrame()));
      }
    }

    int maxSpaceIndex = 0;
    float maxSpace = 0f;
    // Finds the widest gap between neighbouring first-line letters; with x at -0.3, -0.1 and 0.2
    // the gaps are 0.2 and 0.3, so the bar goes between the second and third letters at 0.05.
    for (int i = 0; i < firstLine.size() - 1; i++) {
      float pX1 = firstLineLetterPositions.get(i).x;
      float pX2 = firstLineLetterPositions.get(i + 1).x;
      float space = Math.abs(pX1 - pX2);
      if (space > maxSpace) {
        maxSpaceIndex = i;
        maxSpace = space;
      }
    }

    GlScriptBitmapObject o1 = firstLine.get(maxSpaceIndex);
    GlScriptBitmapObject o2 = firstLine.get(maxSpaceIndex + 1);

    float aspectRatio = (float) canvas.getWidth() / (float) canvas.getHeight();

    Point2F p1 = o1.getPosition(o1.getStartFrame());
    Point2F p2 = o2.getPosition(o2.getStartFrame());

    float x = (p1.x + p2.x) / 2f;
    float y = p1.y;

    // The same scene-to-pixel mapping that drawBitmapObjects uses.
    x = Range2F.remap(-1, 1, x, 0, canvas.getWidth());
    y = Range2F.remap(1 / aspectRatio, -1 / aspectRatio, y, 0, canvas.getHeight());

    // The bar's half-height is a quarter of the canvas width times the letter's scale.
    float r = Range2F.remap(0, 1, o1.getScaleX(o1.getStartFrame()), 0, canvas.getWidth() * 0.25f);

    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStyle(Paint.Style.FILL);
    // A half-transparent black bar is drawn first, then a slightly narrower and shorter bar in the
    // title color on top, leaving a dark edge around it.
    p.setColor(0x80000000);
    float w = Math.min(canvas.getWidth(), canvas.getHeight()) * 0.008f;
    canvas.drawRect(x - w, y - r - w, x + w, y + r + w, p);

    p.setColor(getColor(generatorContext));
    w *= 0.8f;
    canvas.drawRect(x - w, y - r - w, x + w, y + r + w, p);

  }

}
