/*
 * Animates a chevron arrow sweeping left to right while the exiting slide slides right and fades,
 * and the entering slide slides in from the left and becomes opaque. applyTransition writes
 * position and alpha keyframes on both objects, then adds an overlay whose OverlayBitmapProvider
 * draws the arrow only when loadBitmap is first called. getScaleForAspect is shared by the
 * overlay's scale and travel, the bitmap's width and the provider's reported aspect ratio, which
 * keeps these values consistent.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.Colors;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.slideshow.lib.R;

import java.util.Random;

public class RightArrowTransition extends CustomTransition  {

	public static RightArrowTransition INSTANCE = new RightArrowTransition();

	/**
	 * A single static interpolator shared by every overlay this class creates.
	 */
	public static Interpolator interpolator = new AccelerateDecelerateInterpolator();

	private RightArrowTransition() {
		super("rightarrow", R.drawable.transition_right_arrow);
		setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
		setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);		
	}

	@Override
	public void applyTransition(Context context,
			GlAnimatedMovieScript script, GlScriptObject exitingObject,
			GlScriptObject enteringObject, int durationMs, int color, Random random) {

		int startFrame = enteringObject.getStartFrame();
		// Example: a 2000 ms slide gives min(1200, 800) = 800; a 5000 ms slide gives 2000, capped
		// to 1200.
		int transitionDuration = getOverlapDuration(durationMs);

		// Both slides hold still for the first 20% while the arrow starts moving; 800 ms gives
		// 160.
		int arrowBlendIntTime = (int) (transitionDuration * 0.2f);
		// With no exiting slide, only the entering slide and the arrow are animated.
		if (exitingObject != null) {
			Point2F exitPosition = exitingObject.getPosition(startFrame);
			// The keyframe one frame after the start pins the position sampled at startFrame, so
			// the hold begins where the slide already was. The slide then travels to x 1.5 with
			// its y unchanged.
			exitingObject.addPositionKeyframe(startFrame + 1, exitPosition.x, exitPosition.y);
			exitingObject.addPositionKeyframe(startFrame + arrowBlendIntTime, exitPosition.x, exitPosition.y);
			exitingObject.addPositionKeyframe(startFrame + transitionDuration, 1.5f, exitPosition.y);
			// Alpha drops from 1 to 0.6 halfway through and reaches 0 at the end.
			exitingObject.addAlphaKeyframe(startFrame + 1, 1f);
			exitingObject.addAlphaKeyframe(startFrame + transitionDuration/2, 0.6f);
			exitingObject.addAlphaKeyframe(startFrame + transitionDuration, 0f);

		}

		// The entering slide waits at x -2 through the hold and arrives at 0 at 80% of the span
		// (640 of 800). Its alpha rises from 0.2 to 1 over the same stretch.
		enteringObject.addPositionKeyframe(startFrame, -2f, 0f);
		enteringObject.addPositionKeyframe(startFrame + arrowBlendIntTime, -2f, 0f);
		enteringObject.addPositionKeyframe(startFrame + (int)(transitionDuration*0.8f), 0f, 0f);
		enteringObject.addAlphaKeyframe(startFrame, 0.2f);
		enteringObject.addAlphaKeyframe(startFrame + (int)(transitionDuration*0.8f), 1f);


		float scale = getScaleForAspect(script.getAspectRatio());

		// The overlay lives exactly transitionDuration and travels from -2*scale to 2*scale, so a
		// wider arrow also travels further.
		OverlayBitmapProvider bitmapProvider = new OverlayBitmapProvider(script.getAspectRatio(), color);
		GlScriptObject overlayBitmap = script.addBitmap(bitmapProvider, startFrame, transitionDuration);
		overlayBitmap.setScaleX(scale);
		overlayBitmap.setPositionRangeWithInterpolator(-2f*scale, 0, 2f*scale, 0, interpolator);

	}

	@Override
	public int getTransitionDuration(int durationMs) {
		return getOverlapDuration(durationMs);
	}

	@Override
	public int getOverlapDuration(int durationMs) {
		return MathF.minInt(1200, (int) (durationMs * 0.4f));
	}


	// Horizontal scale of the arrow overlay for the given aspect ratio.
	public static float getScaleForAspect(float aspect) {
		// Example: landscape gives 1, square gives 1.1, and 9:16 (0.5625) gives 1.1/0.5625 ≈ 1.96,
		// widening the arrow as the screen gets narrower.
		float baseScale;
		if (aspect > 1) {
			baseScale = 1;
		} else if (aspect == 1) {
			baseScale = 1.1f;
		} else {
			baseScale = 1.1f * (1/aspect);
		}

		return baseScale;
	}

	/**
	 * Holds one lazily built bitmap; isLoaded and getBitmap only report that cached field, and
	 * release clears it so the next loadBitmap draws it again.
	 */
	static class OverlayBitmapProvider extends BitmapProvider {
		private float aspectRatio;
		private Bitmap bitmap;
		private int color;

		OverlayBitmapProvider(float aspectRatio, int color) {
			this.aspectRatio = aspectRatio;
			this.color = color;
		}

		private static int pickContrastColor(int color) {
			// A luminance below 48 picks white and anything else picks black; the result is
			// blended into the middle bars so they fade visibly on dark and light colours alike.
			int lum = Colors.getColorLuminance(color);

			return lum < 48 ? Color.WHITE : Color.BLACK;
		}

		private Bitmap createArrowBitmap(int screenWidth) {
			// Dividing by the aspect ratio makes height equal the screen height. For example, width
			// 1280 at 16:9 gives height 720 and width 1280.
			int height = MathF.ceilAwayFromZero(screenWidth/aspectRatio);
			// Width follows getScaleForAspect: 720 wide at 9:16 gives height 1280 and width ≈ 720
			// × 1.96 ≈ 1408.
			int width = MathF.ceilAwayFromZero(screenWidth * getScaleForAspect(aspectRatio));

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);


			// Chevron bars from the right edge towards the left

			int barCount = 7;

			// Bar width depends only on screen width; 1280 gives about 71 px, so seven bars span
			// about 498 px.
			float barWidth = screenWidth/18f;

			// With slope 1, each arm shifts horizontally by half the height over half the height,
			// which gives 45° arms on square pixels.
			float slopeAngle = 1f;
			Path barPath = new Path();

			int blendAlphaStep = 32;


			int maskColor = pickContrastColor(color);

			for (int i = 0; i < barCount; i++) {
				// Each bar starts one bar width left of the previous one, so the chevrons touch
				// without gaps.
				float xBase = width - i * barWidth;

				float xTopFront = xBase - height * 0.5f * slopeAngle;
				float xBottomFront = xTopFront - barWidth;

				barPath.reset();
				// The path runs from the tip at mid-height up to the top edge, across one bar
				// width, back to the inner notch, down to the bottom edge and back, forming a
				// right-pointing chevron.
				barPath.moveTo(xBase, height * 0.5f);
				barPath.lineTo(xTopFront, 0);
				barPath.lineTo(xBottomFront, 0);
				barPath.lineTo(xBase - barWidth, height * 0.5f);
				barPath.lineTo(xBottomFront, height);
				barPath.lineTo(xTopFront, height);
				barPath.close();

				//fade to left
				int colorForPaint = color;
				// The first and last bars keep the plain colour. Bars 1 to 5 blend in the contrast
				// colour at alpha i*32 and end with alpha 255 - 21i, so bar 3 blends at 96 and
				// ends at 192.
				if (i > 0 && i < barCount - 1) {
					int colorToBlend = Colors.withAlpha(maskColor, i * blendAlphaStep);
					colorForPaint = Colors.withAlpha(Colors.blendColors(colorForPaint, colorToBlend), 255 - i * 21);
				}

				paint.setColor(colorForPaint);
				canvas.drawPath(barPath, paint);
			}

			// Tail behind the last bar, fading out to the left

			float arrowEndX = width - barCount*barWidth;

			float arrowEndXTopFront = arrowEndX - height * 0.5f * slopeAngle;
			// The tail's right side follows the last chevron's notch, and its left edge is
			// vertical, three bar widths further left.
			float arrowEndXBottom = arrowEndXTopFront - 3*barWidth;

			barPath.reset();
			barPath.moveTo(arrowEndX, height * 0.5f);
			barPath.lineTo(arrowEndXTopFront, 0);
			barPath.lineTo(arrowEndXBottom, 0);
			barPath.lineTo(arrowEndXBottom, height);
			barPath.lineTo(arrowEndXTopFront, height);
			barPath.close();

			int gradStart = Colors.withAlpha(color, 0xe0);
			int gradEnd = Colors.withAlpha(color, 0);

			// The gradient runs from alpha 0xe0 near the notch to transparent at the tail's left
			// edge; CLAMP keeps the end colours outside that range.
			Shader gradShader =
					new LinearGradient((arrowEndX + arrowEndXTopFront)/2f, height *0.5f, arrowEndXBottom, height*0.5f, gradStart, gradEnd, Shader.TileMode.CLAMP);

			// Once the shader is set, it supplies the tail's colour in place of the paint colour
			// left over from the bar loop.
			paint.setShader(gradShader);

			canvas.drawPath(barPath, paint);



			return bitmap;
		}

		@Override
		public boolean isLoaded() {
			return bitmap != null;
		}

		@Override
		public Bitmap getBitmap() {
			return bitmap;
		}

		@Override
		public Bitmap loadBitmap(Context context, int screenWidth, int screenHeight) {
			// Builds the bitmap only once. On OutOfMemoryError it records the failure reason and
			// returns null, so isLoaded stays false.
			if (bitmap == null) {
				try {
					bitmap = createArrowBitmap(screenWidth);
				} catch (OutOfMemoryError e) {
					setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
				}
			}

			return bitmap;
		}

		@Override
		public String getKey() {
			// The key includes the colour, so arrows of different colours get different keys.
			return "rightarrow:"+color;
		}

		@Override
		public float getAspectRatio(Context context) {

			// Before loading, it predicts the ratio from aspect × scale, which matches
			// width/height of the bitmap to be built up to rounding; 16:9 gives about 1.78.
			if (bitmap != null) {
				return ((float) bitmap.getWidth())/ bitmap.getHeight();
			}

			return aspectRatio * getScaleForAspect(aspectRatio);
		}

		@Override
		public void release(Context context) {
			bitmap = null;
		}

	};
}
