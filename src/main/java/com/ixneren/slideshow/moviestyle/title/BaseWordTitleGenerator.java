/*
 * Builds word-by-word title layouts: each title line is split on spaces, every word gets its own
 * GL bitmap object backed by a WordBitmapProvider, and each word's horizontal extent within its
 * line is measured at a 60-pixel text size. createTextAnimationInfo runs the steps in a fixed
 * order: create the word objects, ask the subclass for LayoutGuidelines, measure, then scaleWords,
 * then positionWords, which reads the scale scaleWords just set. draw lays the words out at canvas
 * size and paints them once through prepareLines and drawOverlay. animate lays them out on an
 * 1800-wide texture, appends every word object to the script and hands over to animateText. Word
 * bitmaps are rendered only when a provider's loadBitmap is called.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.model.SlideTitle;

import java.util.ArrayList;
import java.util.List;

/**
 * Text title generators where animations work on text words
 */
abstract class BaseWordTitleGenerator extends TitleGenerator {
  /**
   * Result of splitting a title into words; lineCount counts every source line, including blank
   * ones, so line indexes stay aligned with the split text.
   */
  static class TextAnimationInfo {
    private List<WordAnimationInfo> words;
    private int lineCount;

    public int getLineCount() {
      return lineCount;
    }

    /**
     * Skips words whose object is null, so the returned list can be shorter than getWords().
     */
    public List<GlScriptBitmapObject> getObjects() {
      List<GlScriptBitmapObject> objects = new ArrayList<GlScriptBitmapObject>();
      for (WordAnimationInfo word : words) {
        GlScriptBitmapObject object = word.getObject();
        if (object != null) {
          objects.add(object);
        }
      }
      return objects;
    }

    public List<WordAnimationInfo> getWords() {
      return words;
    }

    /**
     * Linear scan that keeps the words' stored order, which is left-to-right within a line because
     * words are added while the line is scanned.
     */
    public List<WordAnimationInfo> getWordsInLine(int lineIndex) {
      List<WordAnimationInfo> lineObjects = new ArrayList<WordAnimationInfo>();
      for (WordAnimationInfo word : words) {
        if (word.lineIndex == lineIndex) {
          lineObjects.add(word);
        }
      }
      return lineObjects;
    }

    private TextAnimationInfo(List<WordAnimationInfo> words, int lineCount) {
      this.words = words;
      this.lineCount = lineCount;
    }
  }

  /**
   * The fields after charOffset are filled in by the measuring pass of createTextAnimationInfo and
   * stay zero until then.
   */
  static class WordAnimationInfo {
    private GlScriptBitmapObject object;
    private int lineIndex;
    private String word;
    /**
     * Index of the word's first character in its source line; used to rebuild the line as
     * alternating gap and word parts.
     */
    private int charOffset;

    private float aspectRatio;
    /**
     * minX and maxX are the inked pixel extent of the whole line at the measuring size, shared by
     * all words of that line, while startPos and endPos are this word's own extent inside it.
     */
    private float minX;
    private float maxX;
    private int wordIndex;
    private float charWidth;
    private float widthRatio;
    private float startPos;
    private float endPos;
    /**
     * Line width in character widths, (maxX - minX + 1) / charWidth, equal for every word of a
     * line.
     */
    private float ratio;

    public WordAnimationInfo(
        GlScriptBitmapObject object, int lineIndex, String line, String word, int charOffset) {
      this.object = object;
      this.lineIndex = lineIndex;
      this.word = word;
      this.charOffset = charOffset;
    }

    public int getLineIndex() {
      return lineIndex;
    }

    public GlScriptBitmapObject getObject() {
      return object;
    }

    public float getAspectRatio() {
      return aspectRatio;
    }
  }

  public BaseWordTitleGenerator(String id, int previewResId) {
    super(id, previewResId);
  }

  abstract LayoutGuidelines createGuidelines(TextAnimationInfo info, float aspectRatio);

  /**
   * Lets the title style prepare the scaled and positioned words before they are drawn.
   */
  abstract void prepareLines(
      Context context,
      TextAnimationInfo info,
      TitleGeneratorContext titleGeneratorContext,
      float aspectRatio);

  static {
    new LayoutGuidelines();
  }

  /**
   * Computes the size (scaling) of words
   */
  void scaleWords(
      TextAnimationInfo info,
      float aspectRatio,
      float widthRatio,
      float heightRatio,
      int maxLines) {
    // Picks a word from the widest line; requires info to hold at least one word, since the result
    // is dereferenced below.
    WordAnimationInfo maxRatioObject = null;
    for (WordAnimationInfo word : info.getWords()) {
      if ((maxRatioObject == null) || (word.ratio > maxRatioObject.ratio)) {
        maxRatioObject = word;
      }
    }

    float imageWidth = 2048f;
    // maxScaleX is the pixel size of one character width that makes the widest line span
    // widthRatio of a 2048-wide image; maxScaleY is the per-line height budget, and the smaller
    // wins. For aspect 16/9, widthRatio 0.8, heightRatio 0.7, maxLines 2 and ratio 10: maxScaleX =
    // 163.84, maxScaleY = 1152 * 0.7 / 2 = 403.2, so 163.84 is used.
    float maxScaleX = widthRatio * imageWidth / maxRatioObject.ratio;
    float maxScaleY = (imageWidth / aspectRatio) * heightRatio / maxLines;
    if (maxScaleX > maxScaleY) {
      maxScaleX = maxScaleY;
    }

    for (WordAnimationInfo word : info.getWords()) {
      // The ratio and line-width factors cancel, leaving the word's ink width in character widths
      // times the common scale; 120 measured pixels are 2 character widths, giving 327.68 at scale
      // 163.84.
      float glWidth = (word.endPos - word.startPos + 1);
      glWidth *= word.ratio;
      glWidth *= maxScaleX;
      glWidth /= (word.maxX - word.minX + 1);

      // Adds the 0.1-character margin on each side that renderWord also adds, then expresses the
      // width as a fraction of the image: (327.68 + 32.77) / 2048 = 0.176.
      float wordScaleX = (glWidth + 0.1f * maxScaleX * 2) / imageWidth;
      word.getObject().setScaleX(wordScaleX);
    }
  }

  void positionWords(
      TextAnimationInfo info,
      float aspectRatio,
      TextHelper.HAlign hAlign,
      float hOffset,
      TextHelper.VAlign vAlign,
      float vOffset) {
    float numLines = info.getLineCount();
    float imageWidth = 2048f;
    float imageHeight = imageWidth / aspectRatio;

    for (WordAnimationInfo word : info.getWords()) {
      GlScriptObject object = word.getObject();
      // With the scale from scaleWords and the measured aspect ratio (width + 12) / 72, where 72
      // is 60 * 1.2, the rendered height ratio, this works out to the common maxScaleX for every
      // word, used as the line pitch in pixels. It needs scaleWords to have set the scale at the
      // start frame.
      float wordScale =
          object.getScaleX(object.getStartFrame())
              * imageWidth
              / word.aspectRatio
              / 1.2f;

      // Normalized y runs from 1/aspectRatio at the top to -1/aspectRatio at the bottom, while
      // pixel y grows downward from 0; yOffset converts vOffset into that pixel space.
      float unusedScreenSpace = 1 / aspectRatio;
      float yOffset = Range2F.remap(unusedScreenSpace, -unusedScreenSpace, vOffset, 0, imageHeight);

      float y;
      switch (vAlign) {
        case CENTER:
          y =
              yOffset
                  - (((numLines * 0.5f) - (word.getLineIndex() + 0.5f)) * wordScale);
          y = Range2F.remap(0, imageHeight, y, unusedScreenSpace, -unusedScreenSpace);
          break;
        case TOP:
          // yOffset is the top edge of the block, so line i is centered (i + 0.5) pitches below
          // it.
          y = yOffset + ((word.getLineIndex() + 0.5f) * wordScale);
          y = Range2F.remap(0, imageHeight, y, unusedScreenSpace, -unusedScreenSpace);
          break;
        case BOTTOM:
          // yOffset is the bottom edge, so the last line is centered half a pitch above it.
          y =
              yOffset
                  - ((numLines - word.getLineIndex() - 0.5f) * wordScale);
          y = Range2F.remap(0, imageHeight, y, unusedScreenSpace, -unusedScreenSpace);
          break;
        default:
          y = 0f;
      }

      // Width of the whole line, not the word, so alignment moves the line as a block and its
      // words keep their measured spacing.
      float objectWidth = (word.maxX - word.minX + 1) * wordScale / word.charWidth;
      // hOffset in -1..1 becomes a pixel x; LEFT treats it as the line's left edge and RIGHT as
      // its right edge.
      float centerPos =
          Range2F.remap(-1f, 1f, hOffset, 0, imageWidth);

      float textLeft;
      float textRight;
      switch (hAlign) {
        case LEFT:
          centerPos += (objectWidth / 2f);
          textLeft = centerPos - (objectWidth / 2f);
          textRight = centerPos + (objectWidth / 2f);
          break;
        case RIGHT:
          centerPos -= (objectWidth / 2f);
          textLeft = centerPos - (objectWidth / 2f);
          textRight = centerPos + (objectWidth / 2f);
          break;
        case CENTER:
          textLeft = centerPos - (objectWidth / 2f);
          textRight = centerPos + (objectWidth / 2f);
          break;
        default:
          centerPos = 0;
          textLeft = centerPos - (objectWidth / 2f);
          textRight = centerPos + (objectWidth / 2f);
      }

      // Maps the word's measured center from the line's measured extent onto its placed extent,
      // then back to -1..1.
      float x =
          Range2F.remap(
              word.minX, word.maxX, (word.startPos + word.endPos) * 0.5f, textLeft, textRight);
      x = Range2F.remap(0, imageWidth, x, -1, 1);

      object.setPosition(x, y);
    }
  }

  enum WordStyle {
    NORMAL,
    INVERSE,
    BORDER,
    UNDERLINE
  }

  static class WordBitmapProvider extends BitmapProvider {
    private Bitmap bitmap;
    private float aspectRatio = 0;
    /**
     * Decoration that renderWord applies when loadBitmap runs.
     */
    private WordStyle style = WordStyle.NORMAL;

    private String text;
    private Paint paint;
    private String cacheKey;

    public WordBitmapProvider(String text, Paint paint) {
      this.text = text;
      // Copying the paint keeps later changes to the shared measuring paint, such as
      // setTextSize(60f), out of this provider.
      this.paint = new Paint(paint);
      this.cacheKey = "Word/" + text + "/" + this.hashCode();
    }

    private static Bitmap renderWord(String word, Paint paint, int width, int height, WordStyle style) {
      // Fits the height and allows 2.5 pixels of width per character: maxWidth 1024, maxHeight 512
      // and a 5-letter word give min(512, 512) = 512, then capped at 400.
      float textSize = Math.min(height, (width * 2.5f) / word.length());
      textSize = MathF.minFloat(textSize, 400);
      paint.setTextSize(textSize);
      // Draws on an oversized scratch bitmap, then crops to the inked columns, with hBounds[0] and
      // hBounds[1] used as inclusive left and right columns.
      Bitmap textBitmap = renderText(word, paint);
      int[] hBounds = TitleGenerator.findHorizontalBounds(textBitmap);
      int horizontalBoundsWidth = (hBounds[1] - hBounds[0] + 1);
      // Margin of 10% of the text size on each side, matching the 0.1 margin in scaleWords and in
      // the measured aspect ratio.
      float margin = 0.1f * textSize;
      int wordWidth = MathF.roundHalfAway(horizontalBoundsWidth + margin * 2);

      Bitmap finalTextBitmap = TitleGenerator.createBitmap(Math.max(1, wordWidth), textBitmap.getHeight());
      Canvas finalCanvas = new Canvas(finalTextBitmap);
      Paint finalPaint = null;

      if (style == WordStyle.INVERSE) {
        // Shifts the text so its first inked column lands at the margin.
        int x = (int) (margin - hBounds[0]);
        finalPaint = new Paint();
        finalPaint.setStyle(Paint.Style.FILL);
        finalPaint.setColor(paint.getColor());
        // Fills the whole bitmap with the text color; DST_OUT then uses the text's alpha to punch
        // the letters out, leaving transparent letters on a solid block.
        finalCanvas.drawRect(
            0, 0, finalTextBitmap.getWidth(), finalTextBitmap.getHeight(), finalPaint);

        finalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        finalCanvas.drawBitmap(textBitmap, x, 0, finalPaint);
      } else {
        finalCanvas.drawBitmap(textBitmap, (int) (margin - hBounds[0]), 0, finalPaint);
      }

      if (style == WordStyle.BORDER) {
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(paint.getColor());
        borderPaint.setStrokeWidth(textSize * 0.08f);
        finalCanvas.drawRect(0, 0, finalTextBitmap.getWidth() - 1, finalTextBitmap.getHeight() - 1, borderPaint);
      }

      if (style == WordStyle.UNDERLINE) {
        Paint underlinePaint = new Paint();
        underlinePaint.setStyle(Paint.Style.STROKE);
        underlinePaint.setColor(paint.getColor());
        underlinePaint.setStrokeWidth(textSize * 0.05f);
        // Underline at 85% of the height, inset by the margin at both ends, 5% of the text size
        // thick.
        float y = finalTextBitmap.getHeight() * 0.85f;
        finalCanvas.drawLine(margin, y, finalTextBitmap.getWidth() - margin, y, underlinePaint);
      }

      return finalTextBitmap;
    }

    private void setAspectRatio(float aspectRatio) {
      this.aspectRatio = aspectRatio;
    }

    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }

    @Override
    public String getKey() {
      return cacheKey;
    }

    private static Bitmap renderText(String text, Paint paint) {
      float textSize = paint.getTextSize();

      // Pads the measured width by one text size on each side and uses 1.2 times the text size as
      // height; renderWord then crops the width to the ink.
      int width = MathF.ceilAwayFromZero(TextHelper.measureTextWidth(text, paint) + textSize * 2);
      int height = MathF.ceilAwayFromZero(textSize * 1.2f);

      Bitmap bmp = TitleGenerator.createBitmap(width, height);

      float tx = TextHelper.getTextX(0, width, TextHelper.HAlign.LEFT, paint, text);
      float ty = TextHelper.getTextY(0, height, TextHelper.VAlign.CENTER, paint);
      Canvas bmpCanvas = new Canvas(bmp);
      bmpCanvas.drawText(text, tx, ty, paint);

      return bmp;
    }

    @Override
    public float getAspectRatio(Context context) {
      // Zero means neither the measuring pass nor loadBitmap has set a ratio yet.
      if (aspectRatio == 0) {
        throw new IllegalStateException("Aspect ration should have been set");
      }

      return aspectRatio;
    }

    @Override
    public boolean isLoaded() {
      return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
      // Renders once until release; on OutOfMemoryError the failure reason is recorded, bitmap
      // stays null and null is returned, leaving the measured ratio in place.
      if (bitmap == null) {
        paint.setAntiAlias(true);
        try {
          bitmap = renderWord(this.text, this.paint, maxWidth, maxHeight, style);
          // Replaces the measured ratio with the rendered bitmap's own ratio.
          float imageAspectRatio = ((float) bitmap.getWidth()) / bitmap.getHeight();
          setAspectRatio(imageAspectRatio);
        } catch (OutOfMemoryError oom) {
          setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
        }
      }
      return bitmap;
    }

    @Override
    public void release(Context context) {
      // Dropping the bitmap turns isLoaded false, so the next loadBitmap renders again.
      bitmap = null;
    }
  }

  abstract void animateText(
      Context context,
      TitleGeneratorContext titleContext,
      GlAnimatedMovieScript script,
      TextAnimationInfo info,
      int startFrame,
      int durationFrames);

  /**
   * Subclass hook; this default ignores the line and word and makes the object live from
   * startFrame for durationFrames.
   */
  GlScriptBitmapObject createWordObject(
      Context context,
      TitleGeneratorContext titleContext,
      BitmapProvider bmProvider,
      int startFrame,
      int durationFrames,
      int lineIndex,
      String word) {
    return GlScriptBitmapObject.create(bmProvider, startFrame, durationFrames);
  }

  private TextAnimationInfo createTextAnimationInfo(
      Context context,
      TitleGeneratorContext titleGeneratorContext,
      int textureWidth,
      int textureHeight,
      int startFrame,
      int durationFrames) {
    SlideTitle title = titleGeneratorContext.getTitle();
    String[] lines = splitLines(title);

    float aspectRatio = ((float) textureWidth) / textureHeight;

    int lineIndex;

    // This paint is only copied into the word providers, and renderWord sets its own text size.
    Paint paint = createPaint(context, titleGeneratorContext, 100);

    List<WordAnimationInfo> words = new ArrayList<WordAnimationInfo>();
    // lineIndex also advances for blank lines, so they remain empty rows in lineCount and in
    // positioning.
    lineIndex = 0;

    String line;
    for (String origLine : lines) {
      line = origLine;
      if (line.trim().length() > 0) {
        int startPos = 0;
        while (true) {
          // Splits only on the space character: runs of spaces are skipped, other whitespace stays
          // inside a word. For "Hi  there" the words are "Hi" at offset 0 and "there" at offset 4.
          while (startPos < line.length() && line.charAt(startPos) == ' ') {
            startPos++;
          }
          if (startPos >= line.length()) {
            break;
          }
          int endPos = startPos;
          while (endPos < line.length() && line.charAt(endPos) != ' ') {
            endPos++;
          }

          String word = line.substring(startPos, endPos);
          GlScriptBitmapObject object =
              createWordObject(
                  context,
                  titleGeneratorContext,
                  new WordBitmapProvider(word, paint),
                  startFrame,
                  durationFrames,
                  lineIndex,
                  word);
          object.markPrepared();
          WordAnimationInfo wordInfo = new WordAnimationInfo(object, lineIndex, line, word, startPos);
          words.add(wordInfo);

          startPos = endPos + 1;
        }
      }

      lineIndex++;
    }

    TextAnimationInfo info = new TextAnimationInfo(words, lineIndex);

    // Guidelines are requested after all words exist, so subclasses can base them on the line
    // count and words.
    LayoutGuidelines guidelines = createGuidelines(info, aspectRatio);
    // Measuring size 60 equals charWidth below, so pixel bounds divided by charWidth are in
    // character widths.
    paint.setTextSize(60f);

    for (int line_i = 0; line_i < lines.length; line_i++) {
      line = lines[line_i];
      if ((line.length() == 0)) {
        continue;
      }

      List<WordAnimationInfo> lineWords = info.getWordsInLine(line_i);
      // Rebuilds the line as alternating gap and word parts so renderCharacterBounds yields one
      // start/end pair per part, in text order.
      List<String> partsList = new ArrayList<String>();
      int currentCharIndex = 0;
      for (WordAnimationInfo word : lineWords) {
        if (word.charOffset > currentCharIndex) {
          partsList.add(line.substring(currentCharIndex, word.charOffset));
        }
        partsList.add(word.word);
        currentCharIndex = word.charOffset + word.word.length();
      }

      String[] parts = partsList.toArray(new String[0]);

      int[] charBounds = TextHelper.renderCharacterBounds(parts, paint);
      int minX = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int charWidth = 60;
      for (int i = 0; i < charBounds.length; i += 2) {
        // A pair of zeros is treated as a part with no ink and skipped, both here and when bounds
        // are handed to words.
        if (charBounds[i] != 0 || charBounds[i + 1] != 0) {
          minX = Math.min(minX, charBounds[i]);
          maxX = Math.max(maxX, charBounds[i + 1]);
        }
      }

      int word_i = 0;
      // Each inked pair goes to the next word in order; the loop stops once the words run out.
      for (int char_i = 0; char_i < charBounds.length && word_i < lineWords.size(); char_i += 2) {
        if (charBounds[char_i] != 0 || charBounds[char_i + 1] != 0) {
          WordAnimationInfo word = lineWords.get(word_i++);
          float imageWidth = charBounds[char_i + 1] - charBounds[char_i] + 1;
          // Matches the rendered word bitmap: ink width plus a 0.1-charWidth margin each side over
          // a height of 1.2 * 60 = 72; 120 pixels of ink give (120 + 12) / 72 = 1.83.
          float wordAspectRatio = (imageWidth + 0.1f * charWidth * 2) / 72f;

          WordBitmapProvider provider = (WordBitmapProvider) word.getObject().getProvider();
          // Set now because getAspectRatio throws until a ratio exists, and the bitmap is rendered
          // only later.
          provider.setAspectRatio(wordAspectRatio);

          word.aspectRatio = wordAspectRatio;
          word.widthRatio = imageWidth / charWidth;
          word.minX = minX;
          word.maxX = maxX;
          word.charWidth = charWidth;
          word.startPos = charBounds[char_i];
          word.endPos = charBounds[char_i + 1];
          word.wordIndex = word_i;
          word.ratio = (float) (maxX - minX + 1) / charWidth;
        }
      }
    }

    scaleWords(
        info,
        aspectRatio,
        guidelines.getWidthRatio(),
        guidelines.getHeightRatio(),
        guidelines.getMaxLines());

    positionWords(
        info,
        aspectRatio,
        guidelines.getHAlign(),
        guidelines.getHOffset(),
        guidelines.getVAlign(),
        guidelines.getVOffset());

    return info;
  }

  void drawOverlay(Context context, TextAnimationInfo info, TitleGeneratorContext titleContext,
      Canvas canvas) {}

  @Override
  public final void draw(Context context, Canvas canvas, TitleGeneratorContext titleContext) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();

    // Zero start frame and duration: the objects are only drawn, not animated.
    TextAnimationInfo info = createTextAnimationInfo(context, titleContext, width, height, 0, 0);

    // prepare specific title style
    prepareLines(context, info, titleContext, ((float) width) / height);

    drawBitmapObjects(context, canvas, info.getObjects());

    drawOverlay(context, info, titleContext, canvas);
  }

  @Override
  public final void animate(
      Context context,
      GlAnimatedMovieScript script,
      int startFrame,
      int durationFrames,
      TitleGeneratorContext titleGeneratorContext) {
    // Caps the duration at getDefaultDuration, 6000 unless a subclass overrides it.
    durationFrames = MathF.minInt(durationFrames, getDefaultDuration(titleGeneratorContext.getTitle()));
    TextAnimationInfo info =
        createTextAnimationInfo(
            context,
            titleGeneratorContext,
            1800,
            (int) (1800 / script.getAspectRatio()),
            startFrame,
            durationFrames);

    for (WordAnimationInfo word : info.getWords()) {
      // Word objects are in the script before animateText runs.
      script.appendObject(word.object);
    }

    animateText(context, titleGeneratorContext, script, info, startFrame, durationFrames);
  }

  int getDefaultDuration(SlideTitle title) {
    return 6000;
  }
}
