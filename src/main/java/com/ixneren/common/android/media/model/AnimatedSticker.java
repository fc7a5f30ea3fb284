/*
 * Describes a sticker whose frames are equal-sized cells of a sprite-sheet grid, with a primary
 * and an alternate set of animation settings. getCurrentFrame turns the time elapsed since a start
 * time into a frame index, following the selected AnimationMode. cropFrame then cuts that cell out
 * of the sheet bitmap. The useAlternateSticker flag chooses, per call, between the primary fields
 * and the alt-prefixed ones (frame count, duration, mode, indices and durations).
 */
package com.ixneren.common.android.media.model;

import android.graphics.Bitmap;

import com.ixneren.common.android.Log;

public class AnimatedSticker extends Sticker {
	private AssetUri altAssetUri;
	private int cellWidth;
	private int cellHeight;
	private int initialFrame = -1;

	private int duration;
	private int frameCount;
	private AnimatedSticker.AnimationMode animationMode;

	private int[] frameDurations;
	
	private int altDuration;
	private int altFrameCount;
	private AnimationMode altAnimationMode;
	private int altFrameOffset;
	private boolean reversed = false;
	private int[] altFrameIndices;
	private int[] altFrameDurations;
	
	private int frameOffset;
	private int[] frameIndices;

	public AnimatedSticker(
						String id, 
						AssetUri assetUri, 
						Float naturalWidth, String colorizeKey,  
						int frameCount, 
						int cellWidth,
						int cellHeight,
						int duration,
						String animationMode,

						int initialFrame,
						int[] frameIndices,
						int[] frameDurations,

						AssetUri altAssetUri,
						int altFrameCount,
						int frameOffset,
						int altFrameOffset,
						int altDuration,
						String altAnimationMode,
						int[] altFrameIndices,
						int[] altFrameDurations,
						boolean hidden,
						boolean reversed) {
		// A null naturalWidth falls back to 0.3 before reaching the superclass.
		super(id, assetUri, naturalWidth == null ? 0.3f : naturalWidth, 5, hidden, colorizeKey);
		this.frameCount = frameCount;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.duration = duration;
		// Both mode strings must exactly match an AnimationMode constant even when the alternate
		// set is unused: valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		this.animationMode = AnimationMode.valueOf(animationMode);
		this.initialFrame = initialFrame;
		this.frameIndices = frameIndices;
		this.frameDurations = frameDurations;

		this.altAssetUri = altAssetUri;
		this.altFrameCount = altFrameCount;
		this.frameOffset = frameOffset;
		this.altFrameOffset = altFrameOffset;
		this.altDuration = altDuration;
		this.altAnimationMode = AnimationMode.valueOf(altAnimationMode);
		
		this.altFrameIndices = altFrameIndices;
		this.altFrameDurations = altFrameDurations;
		this.reversed = reversed;
	}

	public AnimationMode getAnimationMode() {
		return animationMode;
	}

	public int getDuration() {
		return duration;
	}

	public int[] getFrameDurations() {
		return frameDurations;
	}

	public int[] getFrameIndices() {
		return frameIndices;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public int getAltFrameOffset() {
		return altFrameOffset;
	}

	public int getFrameOffset() {
		return frameOffset;
	}

	public AssetUri getAltAssetUri() {
		return altAssetUri;
	}

	public int getInitialFrame() {
		return initialFrame;
	}

	/**
	 * Frames are laid out row by row in a grid of cells. frameCol is the horizontal cell index and
	 * frameRow the vertical one. For example, with width 400 and cell 100 there are 4 per row, and
	 * frame 6 is cropped at x=200, y=cellHeight.
	 */
	public Bitmap cropFrame(Bitmap sticker, int frame) {
		// Integer division drops any partial column at the right edge; frame must fall inside the
		// grid, or createBitmap throws because the crop leaves the bitmap.
		int framePerRow = sticker.getWidth() / cellWidth;
		int frameCol = frame % framePerRow;
		int frameRow = frame / framePerRow;

		return Bitmap.createBitmap(sticker, frameCol * cellWidth, frameRow * cellHeight, cellWidth, cellHeight);
	}

	public int getCellHeight() {
		return cellHeight;
	}

	/**
	 * Uses the wall clock on every call, so repeated calls with the same startTime advance as real
	 * time passes.
	 */
	public int getCurrentFrame(long startTime, boolean useAlternateSticker) {
		AnimationMode animationMode = useAlternateSticker ? altAnimationMode : this.animationMode;
		int frameCount = useAlternateSticker ? this.altFrameCount : this.frameCount;
		int duration = useAlternateSticker ? this.altDuration : this.duration;
		long stickerDuration = System.currentTimeMillis() - startTime;
		// Elapsed time wraps modulo the duration; e.g. duration 1000 ms and 2500 ms elapsed give
		// 500 ms into the cycle and progress 0.5. A duration of 0 throws ArithmeticException here.
		int currentFrameDuration = (int) (stickerDuration % duration);
		float progress = (float) currentFrameDuration / (float) duration;

		if (animationMode == AnimationMode.LOOP) {
			// progress stays below 1, so the result runs from 0 to frameCount - 1; e.g. 10 frames
			// at progress 0.5 gives frame 5.
			return (int) (frameCount * progress);
		} else if (animationMode == AnimationMode.ONCE) {
			long timePassed = System.currentTimeMillis() - startTime;
			// After one full duration the animation holds on its last frame instead of wrapping.
			if (timePassed >= duration) {
				return frameCount - 1;
			} else {
				return (int) (frameCount * progress);
			}
			
		} else if (animationMode == AnimationMode.ROUND_TRIP) {
			// A round trip visits frameCount * 2 - 2 steps. For 5 frames that is 8 steps:
			// 0,1,2,3,4,3,2,1. At progress 0.75 floatingFrame is 6, mirrored to 4 - (6 - 4) = 2.
			int framesForRound = frameCount * 2 - 2;
			int floatingFrame = (int) (framesForRound * progress);
			if (floatingFrame < frameCount - 1) {
				return floatingFrame;
			} else {
				return frameCount - 1 - (floatingFrame - (frameCount - 1));
			}
		} else if (animationMode == AnimationMode.ROUND_TRIP_ONCE) {
			long timePassed = System.currentTimeMillis() - startTime;
			if (timePassed >= duration) {
				// After one full trip out and back it rests on frame 0, where the trip ends.
				return 0;
			}
			int framesForRound = frameCount * 2 - 2;
			int floatingFrame = (int) (framesForRound * progress);
			if (floatingFrame < frameCount - 1) {
				return floatingFrame;
			} else {
				return frameCount - 1 - (floatingFrame - (frameCount - 1));
			}
		} else if (animationMode == AnimationMode.RANDOM_ACCESS ||
				animationMode == AnimationMode.RANDOM_ACCESS_LOOP) {
			// Spreads the listed frame indices evenly over the duration; e.g. 4 indices at
			// progress 0.6 pick position 2 and return the frame stored there. Both random-access
			// modes behave identically here.
			int index = (int) (progress * (useAlternateSticker ? altFrameIndices : frameIndices).length);
			return (useAlternateSticker ? altFrameIndices : frameIndices)[index];
		} else if (animationMode == AnimationMode.VARYING_DURATION_LOOP) {
			// Walks the per-frame durations adding them up until the time into the cycle falls
			// inside one. E.g. durations {100, 200, 300} and 250 ms: the sum 100 is not above 250,
			// the sum 300 is, so frame 1. Times beyond the total give frameCount - 1.
			int[] durations = useAlternateSticker ? altFrameDurations : frameDurations;
			int f = 0;
			boolean found = false;
			int durationSoFar = 0;
			while (f < durations.length && !found) {
				durationSoFar += durations[f];
				if (currentFrameDuration < durationSoFar) {
					found = true;
				} else {
					f++;
				}
			}
			
			if (found) {
				return f;
			} else {
				return frameCount - 1;
			}

		} else {
			// Every current AnimationMode constant has a branch above, so this runs only for a
			// constant added to the enum without one.
			Log.assertFailed("Unsupported animated sticker animation mode: " + animationMode.name());
			return 0;
		}
	}

	public int getCellWidth() {
		return cellWidth;
	}

	public boolean isReversed() {
		return reversed;
	}

	/**
	 * Constant names are the exact strings the constructor accepts through valueOf.
	 */
	public enum AnimationMode {
		LOOP,
		VARYING_DURATION_LOOP,
		ONCE,
		ROUND_TRIP,
		ROUND_TRIP_ONCE,
		RANDOM_ACCESS,
		RANDOM_ACCESS_LOOP;
	}
}
