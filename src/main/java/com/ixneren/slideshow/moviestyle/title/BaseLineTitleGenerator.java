/*
 * Turns each non-blank line of a slide title into its own bitmap object, then sizes and places
 * those objects in a normalized space that spans -1 to 1 horizontally. Both draw and animate build
 * the objects through createTextAnimationInfo. It records each line's aspect ratio as its length,
 * asks the subclass for guidelines, and then runs scaleLines before alignLines, because alignLines
 * reads the scale that scaleLines sets. Line bitmaps are rendered lazily at the size the renderer
 * requests, while their aspect ratio can be estimated before any bitmap exists. Subclasses supply
 * the guidelines, the final layout and the animations, and can hook in before and after a still
 * draw.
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

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

abstract class BaseLineTitleGenerator extends TitleGenerator {
	enum LineStyle {
		NORMAL, // Standard lines of text
		INVERSE, // Solid fill with transparent (empty) text
		BORDER, // Border around text
		UNDERLINE // Underline below text
	}

	/**
	 * Renders one line of text into a bitmap on demand. The paint is copied on construction, so
	 * the size and anti-alias changes made here do not reach the shared paint that every line is
	 * built from. The key combines the text with this instance's hashCode.
	 */
	static class LineBitmapProvider extends BitmapProvider {
		private Bitmap bitmap;
		private String text;
		private Paint paint;
		/**
		 * Zero means not yet computed; getAspectRatio fills it in, and so does a successful
		 * loadBitmap.
		 */
		private float aspectRatio = 0;
		private LineStyle style = LineStyle.NORMAL;
		private String key;

		public LineBitmapProvider(final String text, final Paint paint) {
			this.text = text;
			this.paint = new Paint(paint);
			this.key = "Line/" + text + "/" + hashCode();
		}

		private static Bitmap renderLine(final String text, final Paint paint, final int w, final int h, final LineStyle style) {
			// The font size is the bitmap height, reduced to fit about 2.5 pixels of width per
			// character and capped at 400. For example, h=200, w=1800 and 10 characters give
			// min(200, 450) = 200.
			float branchTextSize = MathF.minFloat(Math.min((float) h, w * 2.5f / text.length()), 400);
			paint.setTextSize(branchTextSize);
			Bitmap textBitmap = renderText(text, paint);
			int[] bounds = findHorizontalBounds(textBitmap);
			int l = bounds[0];
			int r = bounds[1];
			float padding = branchTextSize * .25f;
			// bounds[0] and bounds[1] are treated as the first and last inked columns, so
			// textWidth is the ink width in pixels.
			int textWidth = r - l + 1;

			// The ink is padded by a quarter of the font size on each side. For example, at size
			// 200 with 600 ink pixels the result is 50+600+50 = 700 pixels wide. The height stays
			// the text bitmap's 1.2× font size.
			Bitmap renderedText = createBitmap(MathF.roundHalfAway(textWidth + padding * 2), textBitmap.getHeight());
			Canvas canvas = new Canvas(renderedText);
			// Shifts the bitmap so that the first inked column lands exactly at x = padding.
			int dx = (int) (padding - l);
			
			if (style == LineStyle.INVERSE) {
				Paint bgPaint = new Paint();
				bgPaint.setStyle(Paint.Style.FILL);
				bgPaint.setColor(paint.getColor());
				canvas.drawRect(0, 0, renderedText.getWidth(), renderedText.getHeight(), bgPaint);
				// DST_OUT erases the solid fill wherever the glyphs are opaque, so the text
				// becomes transparent holes in a colored block.
				bgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				canvas.drawBitmap(textBitmap, dx, 0, bgPaint);
			} else {
				canvas.drawBitmap(textBitmap, dx, 0, null);
			}
			

			if (style == LineStyle.BORDER) {
					 Paint borderPaint = new Paint();
					 borderPaint.setStyle(Paint.Style.STROKE);
					 borderPaint.setColor(paint.getColor());
					 borderPaint.setStrokeWidth(branchTextSize*0.08f);
					 canvas.drawRect(0,0, renderedText.getWidth()-1, renderedText.getHeight()-1, borderPaint);
			}

			if (style == LineStyle.UNDERLINE) {
					 Paint underlinePaint = new Paint();
					 underlinePaint.setStyle(Paint.Style.STROKE);
					 underlinePaint.setColor(paint.getColor());
					 underlinePaint.setStrokeWidth(branchTextSize*0.05f);
					 // The underline sits at 85% of the bitmap height and spans only the inked
					 // area between the two paddings.
					 float underY = renderedText.getHeight()*0.85f;
					 canvas.drawLine(padding, underY, renderedText.getWidth()-padding, underY, underlinePaint);
			}
			

			return renderedText;
		}

		private static Bitmap renderText(final String text, final Paint textPaint) {
			float fontSize = textPaint.getTextSize();
			// Two extra font sizes of width leave slack for glyph overhang; renderLine trims the
			// excess afterwards using the inked bounds.
			int w = MathF.ceilAwayFromZero(TextHelper.measureTextWidth(text, textPaint) + fontSize * 2);
			int h = MathF.ceilAwayFromZero(fontSize * 1.2f);

			Bitmap b = createBitmap(w, h);
			Canvas canvas = new Canvas(b);

			float dx = TextHelper.getTextX(0, w, TextHelper.HAlign.LEFT, textPaint, text);
			float dy = TextHelper.getTextY(0, h, TextHelper.VAlign.CENTER, textPaint);
			canvas.drawText(text, dx, dy, textPaint);

			return b;
		}

		@Override
		public Bitmap getBitmap() {
			return bitmap;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public float getAspectRatio(final Context context) {
			// Before rendering, the ratio is estimated at font size 100: ink width plus 50 pixels
			// (renderLine's 0.25× padding on both sides), divided by the 120-pixel height. For
			// example, 380 ink pixels give 430/120 ≈ 3.58. Style does not change bitmap
			// dimensions, so the estimate does not depend on it.
			if (aspectRatio == 0) {
				if (bitmap != null) {
					aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
				} else {
					paint.setTextSize(100);
					paint.setAntiAlias(false);
					Bitmap textBitmap = renderText(text, paint);
					int[] bounds = findHorizontalBounds(textBitmap);
					int l = bounds[0];
					int r = bounds[1];
					aspectRatio = (float) MathF.roundHalfAway(r - l + 1 + 50.0f) / textBitmap.getHeight();
				}
			}

			return aspectRatio;
		}

		@Override
		public boolean isLoaded() {
			return bitmap != null;
		}

		@Override
		public Bitmap loadBitmap(final Context context, final int w, final int h) {
			// Renders only once, at the first requested w and h, until release. On
			// OutOfMemoryError the bitmap stays null, the reason is recorded, and isLoaded keeps
			// returning false.
			if (bitmap == null) {
				paint.setAntiAlias(true);
				try {
					bitmap = renderLine(text, paint, w, h, style);
					aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
				} catch (OutOfMemoryError e) {
					setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
				}
			}

			return bitmap;
		}

		@Override
		public void release(final Context context) {
			// Only the bitmap is dropped; the cached aspect ratio survives, so the next loadBitmap
			// renders again.
			bitmap = null;
		}

		/**
		 * Takes effect only for a render that has not happened yet, meaning before loadBitmap or
		 * after release.
		 */
		public void setStyle(final LineStyle style) {
			this.style = style;
		}

	}

	/**
	 * The index is the line's position in the split title, blank lines included, so a blank line
	 * leaves an empty slot in the vertical layout. The length holds the line's width-to-height
	 * ratio.
	 */
	static class LineAnimationInfo {
		public int getIndex() {
			return index;
		}

		public GlScriptBitmapObject getObject() {
			return object;
		}

		public String getText() {
			return text;
		}

		public float getLength() {
			return length;
		}

		void setLength(final float length) {
			this.length = length;
		}

		private GlScriptBitmapObject object;
		private int index;
		private float length;
		private String text;

		public LineAnimationInfo(final GlScriptBitmapObject object, final int index, final String text) {
			this.object = object;
			this.index = index;
			this.text = text;
		}
	}

	/**
	 * Judges direction from the first non-blank line only, and needs at least one such line to
	 * exist.
	 */
	static boolean isRightToLeft(TextAnimationInfo info) {
		String firstLine = info.getLines().get(0).getText();
		Bidi bidi = new Bidi(firstLine, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		return !bidi.baseIsLeftToRight();
	}

	static class TextAnimationInfo {
		/**
		 * Compares lines by aspect ratio. Ties keep the earlier line, and the result is null when
		 * no line has a positive ratio.
		 */
		public LineAnimationInfo getLongestLine(Context context) {
			LineAnimationInfo maxLine = null;
			float maxLineWidth = 0;

			for (LineAnimationInfo line : getLines()) {
				float lineWidth = line.getObject().getAspectRatio(context);
				if (lineWidth > maxLineWidth) {
					maxLineWidth = lineWidth;
					maxLine = line;
				}
			}

			return maxLine;
		}

		public List<LineAnimationInfo> getLines() {
			return lines;
		}

		public int getLineCount() {
			return lineCount;
		}

		public List<GlScriptBitmapObject> getObjects() {
			final List<GlScriptBitmapObject> objects = new ArrayList<GlScriptBitmapObject>();

			for (LineAnimationInfo line : lines) {
				final GlScriptBitmapObject lineObject = line.getObject();
				if (lineObject != null) {
					objects.add(lineObject);
				}
			}

			return objects;
		}

		private List<LineAnimationInfo> lines;
		/**
		 * Counts every split line, blank ones included, while lines holds only the non-blank ones;
		 * alignLines uses this count to reserve room for the blank slots.
		 */
		private int lineCount;

		private TextAnimationInfo(final List<LineAnimationInfo> lines, final int lineCount) {
			this.lines = lines;
			this.lineCount = lineCount;
		}
	}

	public BaseLineTitleGenerator(final String name, final int smallThumbnailResource) {
		super(name, smallThumbnailResource);
	}

	private TextAnimationInfo createTextAnimationInfo(final Context context, final TitleGeneratorContext titleGeneratorContext, final int w, final int h, final int startFrame, final int duration) {
		String[] lines = splitLines(titleGeneratorContext.getTitle());
		float aspectRatio = (float) w / h;
		// All providers copy this size-100 paint, which matches the size getAspectRatio uses for
		// its estimate.
		Paint paint = createPaint(context, titleGeneratorContext, 100);
		List<LineAnimationInfo> lineAnimationInfos = new ArrayList<LineAnimationInfo>();
		int index = 0;

		for (String line : lines) {
			if (line.trim().length() > 0) {
				LineBitmapProvider provider = new LineBitmapProvider(line, paint);
				GlScriptBitmapObject lineObject = createLineObject(aspectRatio, lines.length, titleGeneratorContext.getTitle(), context, provider, startFrame, duration, index, line);
				lineObject.markPrepared();
				LineAnimationInfo lineAnimationInfo = new LineAnimationInfo(lineObject, index, line);
				// No bitmap is loaded yet, so this length comes from the provider's size-100
				// estimate.
				lineAnimationInfo.setLength(lineObject.getProvider().getAspectRatio(context));
				lineAnimationInfos.add(lineAnimationInfo);
			}

			// Advances on blank lines too, so the indexes match positions in the original title.
			index++;
		}

		TextAnimationInfo textAnimationInfo = new TextAnimationInfo(lineAnimationInfos, index);
		LayoutGuidelines layoutGuidelines = createGuidelines(textAnimationInfo, aspectRatio);
		scaleLines(textAnimationInfo, aspectRatio, layoutGuidelines.getWidthRatio(), layoutGuidelines.getHeightRatio(), layoutGuidelines.getMaxLines());
		alignLines(textAnimationInfo, aspectRatio, layoutGuidelines.getHAlign(), layoutGuidelines.getHOffset(), layoutGuidelines.getVAlign(), layoutGuidelines.getVOffset());
		return textAnimationInfo;
	}

	@Override
	public final void draw(Context context, Canvas canvas, TitleGeneratorContext titleGeneratorContext) {
	  	int logicalWidth = canvas.getWidth();
	  	int logicalHeight = canvas.getHeight();

		// A still draw has no timeline, so start frame and duration are zero; layoutLines then
		// runs after the base scale and alignment.
		TextAnimationInfo animationInfo = createTextAnimationInfo(context, titleGeneratorContext, logicalWidth, logicalHeight, 0, 0);
		layoutLines(context, animationInfo, titleGeneratorContext, (float) logicalWidth / logicalHeight);

		beforeDraw(context, animationInfo, titleGeneratorContext, canvas);

		drawBitmapObjects(context, canvas, animationInfo.getObjects());
		
		afterDraw(context, animationInfo, titleGeneratorContext, canvas);
	}

	void alignLines(final TextAnimationInfo textAnimationInfo, final float aspectRatio, final TextHelper.HAlign hAlign, final float hOffset, final TextHelper.VAlign vAlign, final float vOffset) {
		float lineCount = textAnimationInfo.getLineCount();
		// Height of the view in the same units as the 2048-unit width. For example, at 16:9 it is
		// 1152 units, and y runs from 0.5625 at the top to -0.5625 at the bottom.
		float touchHeight = 2048.0f / aspectRatio;
		for (LineAnimationInfo lineAnimationInfo : textAnimationInfo.getLines()) {
			GlScriptObject bitmapObject = lineAnimationInfo.getObject();
			float thisLineWidth = bitmapObject.getScaleX(bitmapObject.getStartFrame()) * 2048.0f;
			// After scaleLines every line shares one height in units, and this spacing is that
			// height divided by 1.2.
			float lineHeight = thisLineWidth / lineAnimationInfo.length / 1.2f;
			float topEdge = 1.0f / aspectRatio;
			float bottomEdge = -1.0f / aspectRatio;
			// Converts vOffset into a touch-space row, where 0 is the top edge and values grow
			// downward.
			float top = Range2F.remap(topEdge, bottomEdge, vOffset, 0, touchHeight);
			float y = 0;
			float x = 0;

			switch (vAlign) {
			case CENTER:
				// Centers the whole block, blank slots included, on the anchor row. For example,
				// with 3 lines, index 0 sits one line height above the anchor and index 2 one
				// below.
				y = Range2F.remap(0, touchHeight, top - (lineCount * .5f - (lineAnimationInfo.getIndex() + .5f)) * lineHeight, topEdge, bottomEdge);
				break;

			case TOP:
				y = Range2F.remap(0, touchHeight, top + (lineAnimationInfo.getIndex() + .5f) * lineHeight, topEdge, bottomEdge);
				break;

			case BOTTOM:
				y = Range2F.remap(0, touchHeight, top - (lineCount - lineAnimationInfo.getIndex() - .5f) * lineHeight, topEdge, bottomEdge);
				break;
			}

			switch (hAlign) {
			case CENTER:
				x = hOffset;
				break;

			case LEFT:
				// hOffset marks the left edge, so the center moves right by half the line width.
				// For example, hOffset -1 with a 1024-unit line gives center 512, which is x =
				// -0.5.
				x = Range2F.remap(0, 2048.0f, Range2F.remap(-1, 1, hOffset, 0, 2048.0f) + thisLineWidth / 2F, -1, 1);
				break;

			case RIGHT:
				x = Range2F.remap(0, 2048.0f, Range2F.remap(-1, 1, hOffset, 0, 2048.0f) - thisLineWidth / 2F, -1, 1);
				break;
			}

			bitmapObject.setPosition(x, y);
		}
	}

	/**
	 * Gives every line the same height and scales each width by its length. The height is chosen
	 * so that the longest line fills textWidthRatio of the width, but it is capped so that
	 * maxLines lines fit within textHeightRatio of the height. There must be at least one line.
	 */
	void scaleLines(final TextAnimationInfo textAnimationInfo, final float aspectRatio, final float textWidthRatio, final float textHeightRatio, final int maxLines) {
		LineAnimationInfo longestText = null;
		for (LineAnimationInfo lineAnimationInfo : textAnimationInfo.getLines()) {
			if (longestText == null || lineAnimationInfo.getLength() > longestText.getLength()) {
				longestText = lineAnimationInfo;
			}
		}

		// horizontal scale of the longest line
		float hScale = textWidthRatio * 2048.0f / longestText.getLength();
		// vertical scale shouldn't make the line height greater than the available height divided by maxLines
		float vLineHeight = 2048.0f / aspectRatio * textHeightRatio / maxLines;

		float vScale = vLineHeight;

		// For example, at 16:9 with heightRatio 0.5 and maxLines 2, the cap is 288. With
		// widthRatio 0.8 and longest length 4, the width-driven 409.6 drops to 288.
		if (hScale > vScale) {
			hScale = vScale;
		}

		for (LineAnimationInfo lineAnimationInfo : textAnimationInfo.getLines()) {
			// The scale is the line's width as a fraction of 2048. For example, a length of 4 at
			// height 288 gives 0.5625.
			float scale = lineAnimationInfo.getLength() * hScale / 2048.0f;
			lineAnimationInfo.getObject().setScaleX(scale);
		}
	}

	void beforeDraw(Context context, TextAnimationInfo textAnimationInfo,
			TitleGeneratorContext titleGeneratorContext, Canvas canvas) {
	}
	
	void afterDraw(Context context, TextAnimationInfo textAnimationInfo,
			TitleGeneratorContext titleGeneratorContext, Canvas canvas) {
	}

	/**
	 * The default ignores the layout arguments; subclasses can use them to build the object
	 * differently for each line.
	 */
	GlScriptBitmapObject createLineObject(float aspectRatio, int lineCount,
			SlideTitle title, Context context, BitmapProvider provider, int startFrame,
			int duration, int lineIndex, String lineText) {
		return GlScriptBitmapObject.create(provider, startFrame, duration);
	}

	abstract void addAnimations(final Context context, final TitleGeneratorContext titleGeneratorContext,
			final GlAnimatedMovieScript movieScript, final TextAnimationInfo animationInfo,
			final int startFrame, final int duration);

	@Override
	public final void animate(final Context context, final GlAnimatedMovieScript movieScript, final int startFrame, final int duration, final TitleGeneratorContext titleGeneratorContext) {
		// The capped duration is what is passed on.
		int titleDuration = MathF.minInt(duration, getTitleDuration(titleGeneratorContext.getTitle()));
		float aspectRatio = movieScript.getAspectRatio();
		// The fixed preparation width of 1800, with a height matched to the movie's aspect ratio,
		// only sets up layout, since bitmaps load later at render size.
		int fontPrepareWidth = 1800;
		int fontPrepareHeight = (int) (fontPrepareWidth / aspectRatio);
		TextAnimationInfo animationInfo = createTextAnimationInfo(context, titleGeneratorContext, fontPrepareWidth, fontPrepareHeight, startFrame, titleDuration);
		
		for (LineAnimationInfo lineAnimationInfo : animationInfo.getLines()) {
			// Objects are appended in line order before addAnimations, so subclasses animate
			// objects that are already in the script.
			movieScript.appendObject(lineAnimationInfo.object);
		}
		addAnimations(context, titleGeneratorContext, movieScript, animationInfo, startFrame, titleDuration);
	}

	/**
	 * Override this to customize the title duration. Returns 6000 by default.
	 * 
	 * @param title The SlideTitle to animate
	 * @return title duration
	 */
	int getTitleDuration(final SlideTitle title) {
		return 6000;
	}

	abstract LayoutGuidelines createGuidelines(
			TextAnimationInfo textAnimationInfo, float aspectRatio);

	abstract void layoutLines(Context context, TextAnimationInfo textAnimationInfo, TitleGeneratorContext titleGeneratorContext, float aspectRatio);
	
	static {
		// Makes sure LayoutGuidelines is loaded and initialized
		new LayoutGuidelines();
	}

}
