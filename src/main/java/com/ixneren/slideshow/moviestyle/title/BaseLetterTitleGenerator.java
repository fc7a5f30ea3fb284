/*
 * Builds one GL bitmap object per visible letter of a slide title, all laid out on a shared text
 * scale, and either draws them onto a canvas or appends them to a movie script for a subclass to
 * animate. Both draw and animate call buildTextAnimationInfo, which sizes a paint to fit the
 * lines, creates one LetterBitmapProvider per distinct cache id, and positions each letter in GL
 * coordinates. Providers render their glyph only when loadBitmap is called. Subclasses must supply
 * animateLetters and may override prepareLetters, drawOverlay and getLetterDuration.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import com.ixneren.common.android.Colors;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.model.SlideTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A base title generator which draws the title, letter by letter.
 */
abstract class BaseLetterTitleGenerator extends TitleGenerator {

  /**
   * Ties one placed bitmap object to its letter text and to its line and letter index within the
   * split title, so subclasses can stagger animations by position.
   */
  static class LetterAnimationInfo {
    private GlScriptBitmapObject bitmapObject;
    private String letter;
    private int lineIndex;
    private int letterIndex;

    public LetterAnimationInfo(GlScriptBitmapObject bitmapObject, String letter, int lineIndex, int letterIndex) {
      super();
      this.bitmapObject = bitmapObject;
      this.letter = letter;
      this.lineIndex = lineIndex;
      this.letterIndex = letterIndex;
    }

    public int getLetterIndex() {
      return letterIndex;
    }

    public String getLetter() {
      return letter;
    }

    public int getLineIndex() {
      return lineIndex;
    }

    public GlScriptBitmapObject getBitmapObject() {
      return bitmapObject;
    }
  }

  static class TextAnimationInfo {
    private List<LetterAnimationInfo> letters;
    private String[] lines;
    
    public List<LetterAnimationInfo> getLetters() {
      return letters;
    }
    public String[] getLines() {
      return lines;
    }
    /**
     * Returns a new list on each call, dropping any letter whose bitmap object is null.
     */
    public List<GlScriptBitmapObject> getBitmapObjects() {
      List<GlScriptBitmapObject> bmpObjects = new ArrayList<GlScriptBitmapObject>();
      for (LetterAnimationInfo letterAnimationInfo : letters) {
        GlScriptBitmapObject bmp = letterAnimationInfo.getBitmapObject();
        if (bmp != null) {
          bmpObjects.add(bmp);
        }
      }
      return bmpObjects;
    }
    private TextAnimationInfo(List<LetterAnimationInfo> letters, String[] lines) {
      super();
      this.letters = letters;
      this.lines = lines;
    }
  }
 
  static class LetterBitmapProvider extends BitmapProvider {
    /**
     * Describes which part of a text run is the target glyph. Arabic letters carry their Arabic
     * neighbours so they shape as in the word; other letters stand alone. For example, non-Arabic
     * letters ["a","b","c"] at index 1 give "b/0/1" from toString.
     */
    private static class GlyphArea {
      private String text;
      private int prefixLength = 0;
      private int length;
      private boolean isArabic;

      public GlyphArea(String[] letters, int index) {
        isArabic = TextHelper.containsArabic(letters[index]);
        
        if (isArabic) {
          text = "";
          
          // Add the previous character if it passes the same check.
          if (index > 0 && TextHelper.containsArabic(letters[index-1])) {
            text += letters[index-1];
            // The prefix length is where the target letter starts inside text, and
            // renderColoredGlyph colours from that offset.
            prefixLength = text.length();
          }
          
          text += letters[index];
          length = letters[index].length();
        
          // Add the following character if it passes the same check.
          if (index < letters.length-1 && TextHelper.containsArabic(letters[index+1])) {
            text += letters[index+1];
          }
        } else {
          text = letters[index];
          length = 1;
        }
      }

      @Override
      public String toString() {
        // Used inside the cache id, so the same letter with the same neighbours and paint shares
        // one provider.
        return text + "/" + prefixLength + "/" + length;
      }
    }

    private Bitmap bitmap;
    private GlyphArea glyphArea;
    private String cacheId;
    private Paint paint;

    public LetterBitmapProvider(String[] letters, int letterIndex, Paint paint) {
      super();
      this.paint = paint;
      this.glyphArea = new GlyphArea(letters, letterIndex);
      
      // Computed once; it folds in paint.hashCode, so lookups only match when the same Paint
      // instance is passed.
      this.cacheId = buildCacheId(glyphArea, paint);
    }

    /**
     * Draws the shaped run at twice the text size with anti-aliasing off, so every pixel is either
     * exactly the paint colour or exactly its inverse. Neighbours get the inverted colour and are
     * cleared by an exact pixel match, leaving only the target glyph.
     */
    private Bitmap renderColoredGlyph() {
      // Render the text to a bitmap.
      final float TEXT_EXPANSION = 2f;
      final float BITMAP_EXPANSION = 1.2f;
      final float originalTextSize = paint.getTextSize();
      float bitmapTextSize = originalTextSize * TEXT_EXPANSION;
      
      TextPaint textPaint = new TextPaint(paint);
      textPaint.setTextSize(bitmapTextSize);
      textPaint.setAntiAlias(false);
      final String text = glyphArea.text;

      // The 1.3 factor adds room beyond the measured width so the layout does not wrap or clip the
      // run.
      int w = (int)(TextHelper.measureTextWidth(text, textPaint) * 1.3f);
      int h = MathF.ceilAwayFromZero(bitmapTextSize * BITMAP_EXPANSION);

      Bitmap tempBitmap = createBitmap(w, h);

      Canvas tempCanvas = new Canvas(tempBitmap);

      // Lay out the text with the surrounding characters in the inverted color.
      SpannableString spannable = new SpannableString(text);

      int color = paint.getColor();
      int invertColor = Colors.invertColor(color);
      
      spannable.setSpan(new ForegroundColorSpan(color), glyphArea.prefixLength, glyphArea.prefixLength + glyphArea.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      if (glyphArea.prefixLength > 0) {
        spannable.setSpan(new ForegroundColorSpan(invertColor), 0, glyphArea.prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      
      if (text.length() - glyphArea.prefixLength - glyphArea.length > 0) {
        spannable.setSpan(new ForegroundColorSpan(invertColor),
                          glyphArea.prefixLength + glyphArea.length,
                          text.length(),
                          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      StaticLayout sl = new StaticLayout(spannable, textPaint, w, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

      sl.draw(tempCanvas);

      // These track the leftmost and rightmost kept pixel; if none match, minX stays at w and maxX
      // at 0.
      int minX = tempBitmap.getWidth();
      int maxX = 0;

      int[] pixels = new int[w * h];
      tempBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

      int i = 0;
      for (int y=0; y<h; y++) {
        for (int x=0; x<w; x++) {
          int pixel = pixels[i];
          if (pixel == 0) {
            // transparent pixel
            i++;
            continue;
          }

          // This exact comparison includes alpha and relies on anti-aliasing being off; any
          // blended edge pixel would be cleared.
          if (pixel == color) {
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
          } else {
            pixels[i] = 0; // transparent
          }

          i++;
        }
      }

      tempBitmap.setPixels(pixels, 0, w, 0, 0, w, h);

      // Now scale and transform the render to the final GL bitmap.
      int size = MathF.ceilAwayFromZero((2 * originalTextSize));
      // The destination matches renderPlainGlyph and getAspectRatio: 2 text sizes wide and 1.1
      // tall, e.g. text size 40 gives 80 by 44.
      int height = MathF.ceilAwayFromZero(paint.getTextSize() * 1.1f);
      Bitmap bitmap = createBitmap(size, height);

      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      Matrix textTransform = new Matrix();

      // Sum of the bounds, so half of it is the centre of the kept pixels; the integer division
      // below truncates.
      int actualWidth = minX + maxX;

      // Moves the kept pixels' centre to the origin, halves them back to the original size (40
      // over 80), then moves them to the destination centre.
      textTransform.postTranslate(-actualWidth/2, -h/2);

      float scale = originalTextSize / bitmapTextSize;
      textTransform.postScale(scale, scale);

      textTransform.postTranslate(size*0.5f, height*0.5f);

      canvas.drawBitmap(tempBitmap, textTransform, paint);

      return bitmap;
    }
    
    /**
     * Draws the letter centred in a 2 by 1.1 text-size bitmap, then redraws it if its visible
     * pixels are off centre.
     */
    private Bitmap renderPlainGlyph() {
      final float LETTER_WIDTH_FACTOR = 2.0f;
      final float TALLER_LETTER_FACTOR = 1.1f;
      
      int bmpHeight = MathF.ceilAwayFromZero(paint.getTextSize() * TALLER_LETTER_FACTOR);
      int bmpWidth = MathF.ceilAwayFromZero(paint.getTextSize() * LETTER_WIDTH_FACTOR);
      Bitmap bitmap = TitleGenerator.createBitmap(bmpWidth, bmpHeight);
      Canvas canvas = new Canvas(bitmap);

      String text = glyphArea.text;
      float textX = TextHelper.getTextX(0f, bmpWidth, TextHelper.HAlign.CENTER, paint, text);
      float textY = TextHelper.getTextY(0f, bmpHeight, TextHelper.VAlign.CENTER, paint);
      canvas.drawText(text, textX, textY, paint);

      // Re-center the letter horizontally according to its drawn pixels.
      int[] horizontalBounds = TitleGenerator.findHorizontalBounds(bitmap);
      // For example, width 80 with drawn pixels from 30 to 46 gives centre 38 and a shift of -2,
      // so the redraw moves the text 2 pixels right.
      int shiftRight = (horizontalBounds[0] + horizontalBounds[1])/2 - bmpWidth/2;
      
      if (shiftRight != 0) {
        // The first drawing must be erased before the redraw, or both copies would remain.
        bitmap.eraseColor(0);
        canvas.drawText(text, textX-shiftRight, textY, paint);
      }
      
      return bitmap;
    }

    private Bitmap createGlyphBitmap() {
      if (glyphArea.isArabic) {
        return renderColoredGlyph();
      } else {
        return renderPlainGlyph();
      }
    }

    private static String buildCacheId(GlyphArea glyphArea, Paint paint) {
      return "Letter glyph:" + glyphArea + "/" + paint.hashCode();
    }
    
    static String cacheIdFor(String[] letters, int letterIndex, Paint paint) {
      return buildCacheId(new GlyphArea(letters, letterIndex), paint);
    }

    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }

    @Override
    public String getKey() {
      return cacheId;
    }

    @Override
    public boolean isLoaded() {
      return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int width, int height) {
      if (bitmap == null) {
        try {
          bitmap = createGlyphBitmap();
        } catch (OutOfMemoryError e) {
          setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
        }
      }

      return bitmap;
    }

    @Override
    public void release(Context context) {
      // Dropping the reference lets a later loadBitmap render the glyph again.
      bitmap = null;
    }

    @Override
    public float getAspectRatio(Context context) {
      // Matches the 2.0 by 1.1 text-size proportions used by both render methods.
      return 2f/1.1f;
    }
  }
  
  public BaseLetterTitleGenerator(String id, int resIdTitle) {
    super(id, resIdTitle);
  }

  @Override
  public final void draw(Context context, Canvas canvas, TitleGeneratorContext titleData) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    float aspectRatio = (float)w / h;
    // Uses the real canvas size, with start frame and duration left at zero because nothing is
    // animated here.
    TextAnimationInfo textAnimationInfo = buildTextAnimationInfo(context, titleData, w, h, 0, 0);

    if (textAnimationInfo.getLetters().size() > 0) {
      prepareLetters(context, textAnimationInfo, titleData, aspectRatio);

      // Draw the text.
      drawBitmapObjects(context, canvas, textAnimationInfo.getBitmapObjects());
      drawOverlay(context, textAnimationInfo, titleData, canvas);
    }
  }

  @Override
  public final void animate(Context context, GlAnimatedMovieScript script, int startFrame, int duration, TitleGeneratorContext titleData) {
    // Calculate the length of the letter movement by the title method. If the frame duration is shorter,
    // compress the letter movement duration as needed.
    int letterDuration = MathF.minInt(duration, getLetterDuration(titleData.getTitle()));
    // A fixed layout width is used, with the height following the script's aspect ratio; positions
    // end up normalised, so only the proportions matter.
    int w = 1800;
    int h = (int)(w / script.getAspectRatio());
    TextAnimationInfo textAnimationInfo = buildTextAnimationInfo(context, titleData, w, h, startFrame, letterDuration);

    if (textAnimationInfo.getLetters().size() > 0) {
      for (LetterAnimationInfo letterAnimationInfo : textAnimationInfo.getLetters()) {
        // Objects are appended before animateLetters runs, so subclasses only adjust objects that
        // are already in the script.
        script.appendObject(letterAnimationInfo.bitmapObject);
      }
      
      animateLetters(context, titleData, script, textAnimationInfo, startFrame, letterDuration);
    }
  }
  
  /**
   * Gets the duration the letter appearance should take.
   */
  int getLetterDuration(SlideTitle title) {
    // Five thousand units; animate caps this at the slide's duration.
    return 5 * 1000;
  }

  /**
   * Hook method for any additional preparation of the letters.
   */
  void prepareLetters(Context context, TextAnimationInfo textAnimationInfo, TitleGeneratorContext titleData, float aspectRatio) {
  }
  
  /**
   * Hook method for any additional drawing required for the titles.
   */
  void drawOverlay(Context context, TextAnimationInfo textAnimationInfo, TitleGeneratorContext titleData, Canvas canvas) {
  }

  abstract void animateLetters(Context context, TitleGeneratorContext titleData, GlAnimatedMovieScript script, TextAnimationInfo textAnimationInfo, int startFrame, int duration);
  
  private TextAnimationInfo buildTextAnimationInfo(Context context, TitleGeneratorContext titleData, int w, int h, int startFrame, int duration) {
    String[] lines = TitleGenerator.splitLines(titleData.getTitle());

    // We transform all lines to the same scale. Otherwise there's no real way to guarantee that the letters will fit the screen.
    int maxLetters = 1;
    for (String line : lines) {
      maxLetters = Math.max(maxLetters, line.length());
    }

    // 1) Create the paint so we can get the size of the text
    float maxTextSize = MathF.minNaN(h / (float)lines.length, w / (float)maxLetters);
    Paint paint = createPaint(context, titleData, maxTextSize);

    // 1) First we have to determine how large our letter bitmaps depending on the paint.
    final Map<String, LetterBitmapProvider> providers = new HashMap<String, LetterBitmapProvider>();
    for (String line : lines) {
      String[] letters = TextHelper.splitCharacters(line);

      for (int i=0; i<letters.length; i++) {
        // Whitespace gets no provider and, below, no bitmap object.
        if (letters[i].trim().length() == 0) {
          continue;
        }

        String cacheId = LetterBitmapProvider.cacheIdFor(letters, i, paint);

        if (providers.get(cacheId) == null) {
          providers.put(cacheId, new LetterBitmapProvider(letters, i, paint));
        }
      }
    }

    // 2) Determine overall text dimensions.
    float longestMeasureWidth = 0;
    for (String line : lines) {
      float width = TextHelper.measureTextWidth(line, paint);
      if (width > longestMeasureWidth) {
        longestMeasureWidth = width;
      }
    }

    float textAspect = w/(float)h;

    final float EXPTECTED_MAX_WIDTH = 1024;
    // Layout space is taken as 1024 units wide with the height set by the aspect ratio, e.g. 16:9
    // gives 576.
    int GL_h = (int)(EXPTECTED_MAX_WIDTH/textAspect);

    int maxTextWidth = (int)(EXPTECTED_MAX_WIDTH * 0.9f);
    int maxTextHeight = (int)(0.9f * GL_h);

    // Takes the smaller of the width fit and the height fit into 90% of that space, e.g. 921/1500
    // = 0.614 against 518/(2*150) = 1.73 selects 0.614, so text size 150 becomes about 92.
    float textSizeAdjustment = Math.min(maxTextWidth / longestMeasureWidth, maxTextHeight / (lines.length * maxTextSize));

    float textSize = maxTextSize * textSizeAdjustment;

    Paint paintWithFixedTextSize = createPaint(context, titleData, textSize);

    // A glyph bitmap is two text sizes wide, so this scale sizes it relative to getTextureSize.
    float scale = paintWithFixedTextSize.getTextSize() * 2.0f / getTextureSize();
    
    // Use a different paint to determine the bounds of letters.
    Paint actualLetterBoundsPaint = new Paint();
    // A small paint with the same typeface only measures per-character bounds; offsets are later
    // scaled by textSize / actualLetterSize.
    final int actualLetterSize = Math.min(50, h/10);
    actualLetterBoundsPaint.setTextSize(actualLetterSize);
    actualLetterBoundsPaint.setTypeface(getTypeface(context, titleData.getTitle()));

    List<LetterAnimationInfo> glLetters = new ArrayList<LetterAnimationInfo>();
    int lineIndex = 0;
    // Starts half the extra line spacing above the middle so the block of lines is centred
    // vertically, e.g. 288 - 46 = 242 for two lines of size 92.
    float gl_y = GL_h/2 - (lines.length - 1) * textSize * 0.5f;

    for (String line : lines) {
      // Maps layout y onto [1/aspect, -1/aspect], flipping it so the top of the layout is
      // positive.
      float lineY = Range2F.remap(0f, GL_h, gl_y, 1f/textAspect, -1f/textAspect);

      String[] letters = TextHelper.splitCharacters(line);
      int[] letterBounds = TextHelper.getCharacterBounds(line, actualLetterBoundsPaint);

      final float GL_MAX = 1024;

      // Because we may be working with characters from other languages,
      // we adjust the line centering according to where actual characters
      // (vs. spaces) are.
      int minX = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      for (int i=0; i<letterBounds.length; i += 2) {
        // Bounds come as left/right pairs per character; a 0/0 pair counts as nothing drawn. If no
        // character has bounds, the centre is meaningless, but every letter is then skipped too.
        if (letterBounds[i] == 0 && letterBounds[i+1] == 0) {
          continue;
        }
        
        minX = Math.min(minX, letterBounds[i]);
        maxX = Math.max(maxX, letterBounds[i+1]);
      }
      float actualLineCenter = (minX + maxX) * 0.5f;
      float gl_half_max = GL_MAX * 0.5f;

      // Create the letter bitmap object and position it.
      for (int letterIndex=0; letterIndex<letters.length; letterIndex++) {
        if (letters[letterIndex].trim().length() == 0) {
          continue;
        }

        // This indexing assumes getCharacterBounds yields exactly two entries per element of
        // splitCharacters.
        int letterLeft = letterBounds[2*letterIndex];
        int letterRight = letterBounds[2*letterIndex + 1];

        if (letterLeft == 0 && letterRight == 0) {
          continue;
        }

        float letterCenterX = (letterLeft + letterRight) * 0.5f;
        // For example, letter centre 40, line centre 100, text size 92 and measuring size 50 give
        // 512 - 110.4 = 401.6, which the remap turns into about -0.216.
        float gl_x = gl_half_max + ((letterCenterX - actualLineCenter) * textSize/actualLetterSize);
        gl_x = Range2F.remap(0f, GL_MAX, gl_x, -1f, 1f);

        // The id is built with the same paint as in the provider pass; a mismatch would mean no
        // provider, and that letter is logged and skipped.
        String cacheId = LetterBitmapProvider.cacheIdFor(letters, letterIndex, paint);
        LetterBitmapProvider provider = providers.get(cacheId); 
        if (provider == null) {
          String message = "No bitmap provider for base letter cache id [" + cacheId + "]";
          HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException(message));
          Log.assertFailed(message);
          continue;
        }

        final GlScriptBitmapObject bitmapObject = GlScriptBitmapObject.create(provider, startFrame, duration);
        // Only the X scale is set here; how the Y extent follows is left to the bitmap object.
        bitmapObject.setScaleX(scale);
        bitmapObject.markPrepared();
        bitmapObject.setPosition(gl_x, lineY);

        glLetters.add(new LetterAnimationInfo(bitmapObject, letters[letterIndex], lineIndex, letterIndex));
      }

      lineIndex++;
      // Lines advance by one fixed text size, matching the spacing assumed when gl_y was centred.
      gl_y += paintWithFixedTextSize.getTextSize();
    }

    TextAnimationInfo textAnimationInfo = new TextAnimationInfo(glLetters, lines);
    return textAnimationInfo;
  }
}
