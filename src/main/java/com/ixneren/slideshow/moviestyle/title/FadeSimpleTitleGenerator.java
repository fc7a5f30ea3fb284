/*
 * Shows the title as static centred text with a white glow that fades in. renderTitleBitmap draws
 * every line into a bitmap that has the frame's aspect ratio, and both paths use it. draw places
 * that bitmap on a canvas at half opacity. animate wraps the bitmap in a lazily loading provider
 * and adds one full-width bitmap object whose alpha rises from zero.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;

class FadeSimpleTitleGenerator extends TitleGenerator {

	public FadeSimpleTitleGenerator(int iconResId) {
		super("simple_fade", iconResId);
	}

	@Override
	public void draw(Context context, Canvas c, TitleGeneratorContext titleContext) {
		float screenRatio = ((float) c.getWidth()) / c.getHeight();
		Bitmap textBitmap = renderTitleBitmap(context, titleContext, screenRatio, c.getWidth());
		Matrix m = new Matrix();
		m.postTranslate(-textBitmap.getWidth() / 2, -textBitmap.getHeight() / 2);
		float scale = textBitmap.getWidth() / c.getWidth();
		m.postScale(scale, scale);
		m.postTranslate(c.getWidth() / 2, c.getHeight() / 2);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setFilterBitmap(true);
		// The still preview is drawn at half opacity.
		p.setAlpha(128);

		c.drawBitmap(textBitmap, m, p);
	}

	/**
	 * Builds a bitmap textureSize wide whose height follows the frame's aspect ratio, so the
	 * bitmap can span the full frame width.
	 */
	private Bitmap renderTitleBitmap(Context context, final TitleGeneratorContext titleContext, final float aspectRatio, int textureSize) {
		Paint paint;
		String[] lines;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(30);
		paint.setTypeface(getTypeface(context, titleContext.getTitle()));
		lines = TitleGenerator.splitLines(titleContext.getTitle());
		float maxLineWidth = 0;
		for (String line : lines) {
			maxLineWidth = Math.max(maxLineWidth, TextHelper.measureTextWidth(line, paint));
		}

		float maxBitmapAspectRatio = 0.7f;
		int w = textureSize;
		int h = (int) (w / aspectRatio);

		float maxTextHeight = 0.6f * h;
		// Sets the font size so the widest line, measured at size 30, fills 70% of the width. For
		// example, w = 1000 and a widest line of 300 give 30*0.7*1000/300 = 70.
		float scale = 30 * (maxBitmapAspectRatio * w / maxLineWidth);
		// If the stacked lines would be taller than 60% of the bitmap height, the font size
		// becomes maxTextHeight divided by the line count.
		if (scale * lines.length > maxTextHeight) {
			scale = scale * maxTextHeight / (scale * lines.length);
		}

		float glowSize = scale;
		paint.setTextSize(scale);
		// The shadow has no offset, a radius equal to the font size and a white colour, so it acts
		// as a glow around the glyphs.
		paint.setShadowLayer(glowSize, 0, 0, 0xFFffffff);

		maxLineWidth = 0;
		for (String line : lines) {
			maxLineWidth =  Math.max(maxLineWidth, TextHelper.measureTextWidth(line, paint));
		}

		Bitmap b = createBitmap(w, h);


		Canvas c2 = new Canvas(b);
		paint.setColor(getColor(titleContext));
		// Starts the first baseline (lines-1)/2 font sizes above the centred baseline, and the
		// lines then advance by one font size each, keeping the block vertically centred.
		float y = TextHelper.getTextY(0, h, TextHelper.VAlign.CENTER, paint) - lines.length * .5f * scale + (scale) * 0.5f;
		for (String line : lines) {
			float x = TextHelper.getTextX(0, w, TextHelper.HAlign.CENTER, paint, line);
			c2.drawText(line, x, y, paint);
			y += scale;
		}

		return b;
	}

	@Override
	public void animate(Context context, GlAnimatedMovieScript s, int frameStart, int frameCount, TitleGeneratorContext titleContext) {

		final float aspectRatio = s.getAspectRatio();
		BitmapProvider bitmapProvider = new BitmapProvider() {
			private Bitmap bitmap;

			@Override
			public Bitmap loadBitmap(Context context, final int textureSize, int preferredBitmapSize) {
				if (bitmap == null) {
					try {
						bitmap = renderTitleBitmap(context, titleContext, aspectRatio, textureSize);
					} catch (OutOfMemoryError e) {
						setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
					}
				}
				return bitmap;
			}

			@Override
			public String getKey() {
				return String.valueOf(this.hashCode());
			}

			@Override
			public void release(Context context) {
				bitmap = null;
			}

			@Override
			public boolean isLoaded() {
				return (bitmap != null);
			}

			@Override
			public Bitmap getBitmap() {
				return bitmap;
			}

			@Override
			public float getAspectRatio(Context context) {
				// Reports the frame's aspect ratio, which is the ratio the rendered bitmap was
				// built with.
				return aspectRatio;
			}
		};

		// The fade lasts 15% of the title, capped at 500 frames.
		int fadeDuration = Math.min(500, (int) (frameCount * .15f));

		GlScriptObject textBitmap = s.addBitmap(bitmapProvider, frameStart, frameCount);
		// A scale of 1 makes the full-frame text bitmap span the whole width.
		textBitmap.setScaleX(1);
		textBitmap.setAlpha(0);
		// Alpha starts at 0, reaches 1 once the fade ends, and has a keyframe of 1 again at
		// fadeDuration before the end.
		textBitmap.addAlphaKeyframe(frameStart + fadeDuration, 1);
		textBitmap.addAlphaKeyframe(frameStart + frameCount - fadeDuration, 1);

	}

}
