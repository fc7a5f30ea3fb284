/*
 * Static helpers that build GL movie script content. They turn a media item into either a video or
 * a bitmap object based on its file extension. They build a one-video script with a crop and an
 * optional filter. They create the frame clip path for an aspect ratio. They also do small
 * coordinate and ratio calculations. The frame path from createFramePath is the clip path of every
 * crop built here.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.ArrayUtil;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;

import java.io.IOException;

public class GlAnimatedMovieScriptUtil {
    /**
     * Matched against the extension that FileUtil returns; any other path, or a null path, is
     * treated as a still image.
     */
    private static String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "webm",};

		public static GlScriptObject createImageObject(GlAnimatedMovieScript movieScript, int index, Image image, float movieAspectRatio, int startMs, int durationMs) {
			GlScriptObject obj;
			String path = image.getPath();
			if (isVideoFile(path)) {
				int orientation = 0;
				float aspectRatio = 1;
				try {
					// If reading the rotation throws after the aspect ratio was read, that ratio
					// is kept and only the orientation falls back to 0. If the aspect ratio read
					// fails, it stays 1.
					aspectRatio = VideoAttributesCache.getInstance().getAspectRatio(path);
					orientation = VideoAttributesCache.getInstance().getRotation(path);
				} catch (IOException e) {
					Log.logWarningWithThrowable("MovieFileFrameExtractor", "Failed to read video attributes of: " + path, e);
					orientation = 0;
				}

				GeneralPath clipPath = createFramePath(movieAspectRatio);

				// Centered crop with rotation 0 and scale min(1/aspectRatio, 1). Example: 16:9
				// video gives 0.5625, while a 3:4 video gives 1.33, which is clamped to 1.
				Crop crop = new Crop(clipPath.toCommandString(), .5f, .5f, MathF.minFloat(1f / aspectRatio, 1), 0);

				GlVideoProvider videoProvider = new GlVideoProvider(path, aspectRatio, orientation, image.getVideoOffsetMs(),
 						crop,
						image.getVideoSpeedFactor(), image.getVideoVolume());
				obj = movieScript.insertVideo(index, videoProvider, startMs, durationMs);


			} else {
				// Every non-video path, including null, becomes a file bitmap loaded with default
				// raw and scale settings.
				obj = movieScript.insertBitmap(index, new FileBitmapProvider(path), startMs, durationMs);
			}
			return obj;
		}

	public static float toClipCoordinateX(float p) {
		// Hands p to Range2F.remap with source range 0 to 1 and target range -1 to 1.
		return Range2F.remap(0, 1, p, -1, 1);
	}

	public static float toClipCoordinateScaled(float p, float aspectRatio) {
		// The target range runs from 1/aspectRatio down to -1/aspectRatio, so it is reversed in
		// direction and scaled by the aspect ratio. Example: aspect 2 gives 0.5 to -0.5.
		return Range2F.remap(0, 1, p, 1f / aspectRatio, -1f / aspectRatio);
	}

	/**
	 * @param aspectRatio output preview/movie aspect ratio
	 * @param rotation rotation of the crop
	 * @param scaleFactor scale of the crop
	 */
	public static GlAnimatedMovieScript createVideoScript(
			float aspectRatio, String contentPath,
			int videoOffsetMs,
			int durationMs, float transformedCenterX, float transformedCenterY, float rotation, float scaleFactor, float videoSpeedFactor, float videoVolume,
			String videoFilter) throws IOException {

		GlAnimatedMovieScript animatedMovieScript = new GlAnimatedMovieScript(aspectRatio);

		GeneralPath clipPath = createFramePath(aspectRatio);

		Crop crop = new Crop(clipPath.toCommandString(), transformedCenterX, transformedCenterY, scaleFactor, rotation);
		GlVideoProvider videoProvider = new GlVideoProvider(contentPath, videoOffsetMs, crop, videoSpeedFactor, videoVolume);
		GlScriptVideoObject glScriptVideoObject = animatedMovieScript.addVideo(videoProvider, 0, durationMs);

		// With a null filter the video is left unfiltered.
		if (videoFilter != null) {
			VideoFilterFactory.applyFilter(glScriptVideoObject, videoFilter);
		}
		return animatedMovieScript;
	}

	/**
	 * @param aspectRatio target/view aspect ratio
	 * @return unit rectangle according to target aspect ratio, centered at (0,0)
	 */
	public static GeneralPath createFramePath(float aspectRatio) {
		GeneralPath clipPath = new GeneralPath();
		// Starts as a square of side 1 centered on the origin. Example: aspect 2 scales its height
		// to 0.5, so the corners sit at y plus or minus 0.25.
		clipPath.moveTo(-.5f, -.5f).lineTo(.5f, -.5f).lineTo(.5f, .5f).lineTo(-.5f, .5f);
		// undo the target aspect ratio
		clipPath.scaleXY(1, 1/aspectRatio);
		return clipPath;
	}

	private static boolean isVideoFile(String path) {
		if (path == null) return false;
		String extension = FileUtil.getExtension(path);
		return ArrayUtil.contains(VIDEO_EXTENSIONS, extension);
	}

	// (value * multiplier / divisor * scale - 1) / scale
	public static float computeScaleFactor(float value, float multiplier, float divisor, float scale) {
		// Example: value 2, multiplier 3, divisor 4 and scale 2 give (1.5*2 - 1)/2 = 1. A zero
		// scale or divisor yields Infinity or NaN in float arithmetic instead of an exception.
		return (value * multiplier / divisor * scale + -1.0f) / scale;
	}

	public static float ratio(float numerator, float denominator) {
		// Float division, so a zero denominator gives Infinity or NaN and not an exception.
		return numerator / denominator;
	}
}
