/*
 * Builds a title effect in which the text breaks apart into particles. Every path sizes the text
 * with computeTextConfig, draws it with renderTextBitmap, and uses computeScale to get the share
 * of the frame width the text covers. The still draw cuts the text bitmap at one row and scatters
 * dots below the cut. animate combines three parts: a bitmap object for the text, a clip whose
 * vertical scale shrinks over time, and a tile overlay drawn by ParticleOverlayTileCreator. That
 * overlay places the text the same way and releases falling particles row by row.
 */
package com.ixneren.slideshow.moviestyle.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.ixneren.common.android.Colors;
import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptAnimatedBitmapObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.tiles.OverlayTileBitmapCreator;
import com.ixneren.common.android.video.tiles.TileBitmapUtil;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class DisintegrateTitleGenerator extends TitleGenerator {

	public DisintegrateTitleGenerator(int iconResId) {
		super("disintegrate", iconResId);
	}

	/**
	 * Holds the pixel size of the text bitmap and the font size that fills it, as computed by
	 * computeTextConfig and read by renderTextBitmap and computeScale.
	 */
	private static class TextConfig {
		private int width, height;
		private float fontSize;
	}

	/**
	 * Measures each line at font size 30 and then scales up. For example, with maxTextWidth 1000,
	 * aspectRatio 2 and two lines whose widest is 300, the width limit is 0.9*1000/300 = 3 and the
	 * height limit is 0.9*1000/2/60 = 7.5. The scale is therefore 3, which gives font 90, width
	 * (int)(300*3*1.08) = 972 and height (int)(60*3*1.05) = 189.
	 */
	private TextConfig computeTextConfig(Context context, TitleGeneratorContext titleContext, float aspectRatio, int maxTextWidth) {
		String[] lines = splitLines(titleContext.getTitle());
		Paint p = createPaint(context, titleContext, 30);

		float maxLineWidth = 0;
		for (String line : lines) {
			maxLineWidth = Math.max(maxLineWidth, TextHelper.measureTextWidth(line, p));
		}

		float textHeight = 30 * lines.length;

		final float maxTextAspectRatio = 0.9f;
		// The scale takes the smaller of two limits. The first keeps the widest line within 90% of
		// maxTextWidth. The second keeps the stacked lines within 90% of the height that
		// maxTextWidth implies at this aspect ratio.
		float scale = Math.min(maxTextAspectRatio * maxTextWidth / maxLineWidth, maxTextAspectRatio * maxTextWidth / aspectRatio / textHeight);

		TextConfig textConfig = new TextConfig();
		textConfig.fontSize = 30 * scale;

		// The 8% extra width and 5% extra height leave a margin so glyph edges are not cut at the
		// bitmap border.
		textConfig.width = (int) (maxLineWidth * scale * 1.08f);
		textConfig.height = (int) (textHeight * scale * 1.05f);
		return textConfig;
	}

	private Bitmap renderTextBitmap(Context context, TitleGeneratorContext titleContext, TextConfig textConfig) {
		Paint p = createPaint(context, titleContext, textConfig.fontSize);
		String[] lines = splitLines(titleContext.getTitle());

		float maxLineWidth = 0;
		for (String line : lines) {
			maxLineWidth = Math.max(maxLineWidth, TextHelper.measureTextWidth(line, p));
		}

		float lineHeightMargin = 0.5f;

		Bitmap b = createBitmap(textConfig.width, textConfig.height);
		Canvas c = new Canvas(b);
		// Moves the first baseline up by half a font size for each extra line, so the block stays
		// vertically centred. With two lines, the baselines sit half a font size above and below
		// the centred baseline.
		float y = TextHelper.getTextY(0, textConfig.height, TextHelper.VAlign.CENTER, p) - lineHeightMargin * textConfig.fontSize * (lines.length - 1);
		for (String line : lines) {
			float x = TextHelper.getTextX(0, textConfig.width, TextHelper.HAlign.CENTER, p, line);
			c.drawText(line, x, y, p);
			// Each line is exactly one font size below the previous one, matching the 30-per-line
			// height that computeTextConfig assumed.
			y += textConfig.fontSize;
		}
		return b;
	}

	/**
	 * Returns the text bitmap width as a fraction of the frame width. The limit is 0.8 on
	 * landscape frames and 0.9 on others, and the scale shrinks if the text would exceed 80% of
	 * the frame height. For example, at aspect 16/9 with a 400x300 text config, the scaled height
	 * 0.8/400*300 = 0.6 exceeds 0.8/1.78 ≈ 0.45, so the scale becomes 0.8*0.45/0.6 ≈ 0.6.
	 */
	private static float computeScale(float aspectRatio, TextConfig textConfig) {
		float maxScale = (aspectRatio >= 1.0f) ? 0.8f : 0.9f;
		float scaledTextHeight = maxScale / textConfig.width * textConfig.height;
		float maxTextHeight = 1 / aspectRatio * 0.8f;

		float scale;
		if (maxTextHeight < scaledTextHeight) {
			scale = maxScale * maxTextHeight / scaledTextHeight;
		} else {
			scale = maxScale;
		}
		return scale;
	}

	@Override
	public void draw(Context context, Canvas canvas, TitleGeneratorContext titleContext) {
		float aspectRatio = (float) canvas.getWidth() / canvas.getHeight();
		TextConfig textConfig = computeTextConfig(context, titleContext, aspectRatio, canvas.getWidth());
		Bitmap b = renderTextBitmap(context, titleContext, textConfig);

		int w = b.getWidth();
		int h = b.getHeight();

		String[] lines = splitLines(titleContext.getTitle());

		// Picks the row where the text breaks. With an odd line count it is the middle of the
		// middle line at h/2. With an even count it moves up half a line; for two lines, h/2 - h/4
		// = h/4, the middle of the first line.
		int splitHeight = h / 2;
		if ((lines.length % 2) == 0) {
			int textHeightToDisintegrate = h / lines.length;
			splitHeight -= (textHeightToDisintegrate / 2);
		}

		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		Canvas bitmapCanvas = new Canvas(b);
		// The CLEAR transfer mode erases everything below the split row, so only the upper part of
		// the text stays solid.
		bitmapCanvas.drawRect(0, splitHeight + 1, w, h, p);

		float particleSize = 6;
		p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(getColor(titleContext));

		int[] pixels = new int[b.getWidth()];
		// Reads the single split row, which is kept intact just above the cleared area. Its
		// non-transparent pixels become the sources of the dots.
		b.getPixels(pixels, 0, w, 0, splitHeight, w, 1);

		Random r = titleContext.getRandom();
		for (int i = 0; i < b.getWidth(); i++) {
			// Roughly 30% of the opaque pixels in that row each emit one dot. The dot lands up to
			// 12 px to either side and 6 to 72 px below the row, with alpha 160 to 255. Dots are
			// drawn into the text bitmap itself, so anything past the bitmap edge is cut off.
			if ((pixels[i] != 0) && r.nextFloat() < 0.3f) {
				float x = Range2F.remap(0, 1, r.nextFloat(), -particleSize * 2, particleSize * 2);
				float y = Range2F.remap(0, 1, r.nextFloat(), particleSize, particleSize * 12);
				p.setAlpha((int) Range2F.remap(0, 1, r.nextFloat(), 160, 255));
				bitmapCanvas.drawCircle(i + x, splitHeight + y, particleSize, p);
			}
		}

		float scale = computeScale(aspectRatio, textConfig);

		Matrix m = new Matrix();
		m.postTranslate(-w / 2, -h / 2);
		// Scales the bitmap so its width equals scale times the canvas width. The two translations
		// keep it centred on the canvas.
		float bitmapScale = scale / w * canvas.getWidth();
		m.postScale(bitmapScale, bitmapScale);
		m.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);

		canvas.drawBitmap(b, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
	}

	@Override
	public void animate(Context context, GlAnimatedMovieScript s, int frameStart, int frameCount, final TitleGeneratorContext titleContext) {
		final float aspectRatio = s.getAspectRatio();
		// Computed at 80% of the script's texture size. It only feeds the provider's aspect ratio
		// and the scale and timing below; the provider renders with its own config built from the
		// texture size it is given at load time.
		final TextConfig textConfig = computeTextConfig(context, titleContext, aspectRatio, (int) (getTextureSize() * 0.8f));

		BitmapProvider provider = new BitmapProvider() {

			private Bitmap bitmap;
			@Override
			public Bitmap loadBitmap(Context context, int textureSize, int preferredBitmapSize) {
				// Renders once and caches the bitmap until release. If memory runs out, the
				// failure reason is recorded and null is returned, so isLoaded stays false.
				if (bitmap == null) {
					try {
						TextConfig ownTextConfig = computeTextConfig(context, titleContext, aspectRatio, (int) (textureSize * 0.8f));
						bitmap = renderTextBitmap(context, titleContext, ownTextConfig);
					} catch (OutOfMemoryError e) {
						setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
					}

				}
				return bitmap;
			}
			
			@Override
			public Bitmap getBitmap() {
				return this.bitmap;
			}
			
			@Override
			public String getKey() {
				// The key is the identity hash, so each provider instance counts as a separate
				// bitmap source.
				return String.valueOf(this.hashCode());
			}

			@Override
			public boolean isLoaded() {
				return (bitmap != null);
			}

			@Override
			public void release(Context context) {
				bitmap = null;
			}

			@Override
			public float getAspectRatio(Context context) {
				// Uses the outer config, so the aspect ratio is known before any bitmap has
				// loaded.
				return (float)textConfig.width/textConfig.height;
			}
		};

		final float scale = computeScale(aspectRatio, textConfig);
		final float scaledHeight = (scale / textConfig.width * textConfig.height);
		// Sets the timing. For example, with frameCount 3000 the particle phase lasts min(2250,
		// 2000) = 2000 frames and starts after a delay of min(1000, 4000) = 1000 frames. With
		// frameCount 1000 the values are 750 and 250.
		final int maxParticleAnimationLength = (int) MathF.minFloat(frameCount * 0.75f, 2000);
		final int maxParticleAnimationDelay = MathF.minInt(frameCount - maxParticleAnimationLength, 4000);
		// The clip runs over the first 80% of the particle phase. It sits at scaledHeight, the
		// text height as a fraction of the width, and its vertical scale falls from
		// 2*scaledHeight*aspectRatio to zero.
		GlScriptObject clip = s.addClipRectOutside(frameStart + maxParticleAnimationDelay, (int) (maxParticleAnimationLength * 0.8f));
		clip.setScaleX(1);
		clip.addScaleYKeyframe(frameStart + maxParticleAnimationDelay, 2 * scaledHeight * aspectRatio);
		clip.addScaleYKeyframe(frameStart + maxParticleAnimationDelay + (int) (maxParticleAnimationLength * 0.8f), 0);
		clip.setPosition(0, scaledHeight);

		// The solid text is shown from the start until the clip finishes, so it disappears at the
		// same frame the clip reaches zero height.
		GlScriptObject bitmapObject = s.addBitmap(provider, frameStart, maxParticleAnimationDelay + (int) (maxParticleAnimationLength * 0.8f));
		bitmapObject.setScaleX(scale);

		s.addClipRect(frameStart, maxParticleAnimationDelay + maxParticleAnimationLength);

		// The particle overlay covers exactly the particle phase, starting after the delay, so its
		// frame 0 lines up with the start of the clip.
		GlScriptAnimatedBitmapObject tilesBitmap = s.addTilesBitmap(TileBitmapUtil.createTilesProvider(40, new ParticleOverlayTileCreator(titleContext), 1024, 1024, aspectRatio), frameStart + maxParticleAnimationDelay, maxParticleAnimationLength);
		tilesBitmap.setScaleX(1);
		tilesBitmap.markPrepared();
	}


	/**
	 * Renders the title into a tile-sized bitmap placed as in draw. Each frame it emits particles
	 * from the text pixels, sweeping from bottom row to top row, and the particles fall and fade.
	 * State carries across calls, so frames are expected in increasing order.
	 */
	private class ParticleOverlayTileCreator extends OverlayTileBitmapCreator {
		/**
		 * Holds the ARGB pixels of the tile-sized text render, stored row by row, w per row.
		 */
		private int[] pixels;
		private int w;
		/**
		 * topY and bottomY bound the rows the scaled text covers in the tile, and particles are
		 * released between them.
		 */
		private int topY;
		private int bottomY;
		/**
		 * Holds the shorter tile side, which sets the scale for speeds, gravity and particle
		 * radii.
		 */
		private int size;
		private int particleColor;
		private int particleHighlightColor;
		private Paint p;
		private float particleRadius;
		private float particleHighlightRadius;
		private List<Particle> animations = new ArrayList<Particle>();
		private Random r;
		/**
		 * No new particles are released from this frame on, which leaves time for the last ones to
		 * fade out before the overlay ends.
		 */
		private int blinkFramesEnd;
		private int particleLifeDuration;
		private TitleGeneratorContext titleContext;

		ParticleOverlayTileCreator(TitleGeneratorContext titleContext) {
			this.titleContext = titleContext;
		}



		@Override
		public void drawTile(Context context, Canvas c, int currentFrame, int totalFrames) {

			// Walks backwards so that removing a particle by index does not skip the next one.
			// Because the test uses a strict greater-than, a particle stays for
			// particleLifeDuration + 1 frames.
			for (int i = animations.size() - 1; i >= 0; i--) {
				// remove animations that are finished.
				Particle a = animations.get(i);
				if ((currentFrame - a.birthFrame) > particleLifeDuration) {
					animations.remove(i);
				}
			}

			// Gravity adds 0.002*size to each particle's downward speed on every frame, so the
			// motion curves into a fall.
			float gravitySpeedY = 0.002f * size;

			for (Particle a : animations) {
				// apply gravity force
				a.velocityY += gravitySpeedY;
			}

			for (Particle a : animations) {
				// particle movement
				a.positionX += a.velocityX;
				a.positionY += a.velocityY;

				// Alpha falls linearly from 1 at birth to 0.1 at the end of the particle's life,
				// and the clamp holds it at 0.1 if the age runs past that.
				a.alpha = Range2F.remap(0, (float) particleLifeDuration, currentFrame - a.birthFrame, 1f, 0.1f);
				a.alpha = Range2F.clampFloat(a.alpha, 0.1f, 1);
			}


			// add new animations for particles.
			if (currentFrame < blinkFramesEnd) {
				// Each frame releases particles from the rows between this frame's sweep position
				// and the previous frame's. The sweep moves from bottomY up to topY over frames 0
				// to blinkFramesEnd-1, and frame 0 covers only bottomY. Only a call for every
				// frame in order covers each row exactly once.
				int yStart = (int) Range2F.remap(0, blinkFramesEnd - 1, currentFrame, bottomY, topY);
				int yEnd;
				if (currentFrame == 0) {
					yEnd = bottomY;
				} else {
					yEnd = (int) Range2F.remap(0, blinkFramesEnd - 1, currentFrame - 1, bottomY, topY) - 1;
				}

				// The index starts at the first pixel of yStart and runs straight through the
				// following rows, because the rows are stored contiguously.
				int disintegrationStartIndex = w * yStart;
				for (int y = yStart; y <= yEnd; y++) {
					for (int x = 0; x < w; x++) {
						int pixelColor = pixels[disintegrationStartIndex++];
						if (pixelColor != 0) {

							Particle a = new Particle(x, y, currentFrame);
							// The starting horizontal speed lies within ±0.015*size. The vertical
							// speed lies between -0.02*size and 0.01*size, so most particles first
							// move up before gravity pulls them down.
							a.velocityX = 0.03f * size * (r.nextFloat() - 0.5f);
							a.velocityY = Range2F.remap(0, 1, r.nextFloat(), -0.02f * size, 0.01f * size);


							animations.add(a);
						}
					}
				}
			}


			// draw the particles.
			float minParticleAlpha = 10;
			float maxParticleAlpha = 80;

			p.setColor(particleColor);
			for (Particle a : animations) {

				// This first pass draws a faint glow with alpha 10 to 80. Its radius shrinks from
				// 2.2 times particleRadius for new particles to 1.1 times for old ones.
				p.setAlpha((int) Range2F.remap(0, 1, a.alpha, minParticleAlpha, maxParticleAlpha));
				float radius = Range2F.remap(0, 1, a.alpha, particleRadius * 1.1f, particleHighlightRadius);
				c.drawCircle(a.positionX, a.positionY, radius, p);
			}

			float minHilightAlpha = 30;
			float maxHighlightAlpha = 400;
			for (Particle a : animations) {
				// This second pass draws the core at particleRadius. Its alpha maps to 30 to 400
				// and is capped at 255, so it stays fully opaque while alpha is above about 0.61,
				// since (255-30)/370 ≈ 0.61.
				int particleAlpha = Math.min((int) Range2F.remap(0, 1, a.alpha, minHilightAlpha, maxHighlightAlpha), 255);
				// About half of the very young particles (alpha above 0.9) take the highlight
				// colour on each frame, which makes newly released particles sparkle.
				if (a.alpha > 0.9f && r.nextFloat() > 0.5f) {
					p.setColor(particleHighlightColor);
				} else {
					p.setColor(particleColor);
				}
				p.setAlpha(particleAlpha);
				c.drawCircle(a.positionX, a.positionY, particleRadius, p);
			}

		}


		@Override
		public void setup(Context context, int frameCount, int width, int height) {
			this.w = width;
			this.size = Math.min(width, height);
			float aspectRatio = (float) width / height;
			// Renders the text and places it with the same centring and computeScale as draw. That
			// keeps the pixels that release particles aligned with the text bitmap object in the
			// script.
			TextConfig textConfig = computeTextConfig(context, titleContext, aspectRatio, width);
			Bitmap b = renderTextBitmap(context, titleContext, textConfig);
			this.particleColor = getColor(titleContext);
			Bitmap tileBitmap = createBitmap(width, height);

			Matrix m = new Matrix();
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			int textHeightInPixels = b.getHeight();
			m.postTranslate(-b.getWidth() * 0.5f, -b.getHeight() * 0.5f);
			float scale = computeScale(aspectRatio, textConfig) / b.getWidth() * width;
			m.postScale(scale, scale);
			m.postTranslate(0.5f * width, 0.5f * height);

			Canvas c = new Canvas(tileBitmap);
			c.drawBitmap(b, m, paint);
			pixels = new int[width * height];
			tileBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			// The compound assignment truncates the scaled text height to whole pixels before the
			// text rows are centred in the tile.
			textHeightInPixels *= scale;
			topY = (tileBitmap.getHeight() - textHeightInPixels) / 2;
			bottomY = topY + textHeightInPixels;


			p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setStyle(Paint.Style.FILL);

			particleRadius = size * 0.004f;
			particleHighlightRadius = particleRadius * 2.2f;
			// For example, with frameCount 100 each particle lives 20 frames and particles are
			// released on frames 0 to 79.
			particleLifeDuration = (int) (frameCount * 0.2f);
			blinkFramesEnd = frameCount - particleLifeDuration;
			particleHighlightColor = Colors.blendColors(particleColor, 0x80ffcc00);
			// A fresh unseeded Random is created here instead of the title context's, so particle
			// motion is not tied to that generator.
			r = new Random();
		}

		@Override
		public void release() {
			// Drops the pixel buffer and all live particles, so setup must run again before the
			// next drawTile.
			this.pixels = null;
			animations.clear();
		}

	}

	/**
	 * Stores a particle's position in tile pixels, its speed per frame, the frame it was created
	 * on and its current alpha; drawTile updates all of these on each frame.
	 */
	static class Particle {
		float positionX;
		float positionY;
		float velocityX = 0;
		float velocityY = 0;
		int birthFrame;
		float alpha;

		Particle(float x, float y, int frame) {
			this.positionX = x;
			this.positionY = y;
			this.birthFrame = frame;
			this.alpha = 1;

		}
	}
}
