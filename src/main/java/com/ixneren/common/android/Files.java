/*
 * Builds the app's file paths under the external files directory: packs/ holds the sounds,
 * stickers, photos and animated_stickers folders, and custom_images and tmp sit beside it. getRoot
 * resolves that directory once and caches it statically; every directory getter builds on it and
 * returns null when the root is unavailable. copyRawSound copies a raw resource into the sounds
 * folder, createTempFile hands out random paths under tmp, and getFileUri turns a file into a
 * FileProvider content URI.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.ixneren.common.FileUtil;
import com.ixneren.common.StringGenerator;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Sound;

import java.io.File;
import java.io.IOException;

/**
 * A set of helper methods for generating common paths in the application.
 */
public abstract class Files {

	private static String cachedRoot = null;

	/**
	 * Copies only when overwrite is true or the target is missing; otherwise it just returns the
	 * existing path. Any failure, including a missing sounds directory, is rethrown as an
	 * IOException wrapping the cause.
	 */
	@NonNull
	public static String copyRawSound(Context context, int resId, String prefix,
			String suffix, boolean overwrite) throws IOException {
		try {
			String soundsDir = getSoundsDir(context);
			FileUtil.makeDirectory(soundsDir, true);	
			
			String outputPath = FileUtil.joinPaths(soundsDir, prefix + suffix);
			HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
			if (overwrite || !FileUtil.fileExists(outputPath)) {
				logger.logMessage("Copying sound. filename: " + prefix + suffix + " to: " + outputPath);
				FileUtil.writeStreamToPath(context.getResources().openRawResource(resId), outputPath);
				File originalFile = new File(outputPath);
				Log.mustBeTrueWithMessage(originalFile.exists(), "Copy music from resources failed");
			}
			return outputPath;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	public static String getAssetPath(Context context, AssetUri uri) {
		return FileUtil.joinPaths(Files.getAnimatedStickersDir(context), uri.getName());
	}

	public static String getAnimatedStickersDir(Context context) {
		String packsDir = Files.getPacksDir(context);
		if (packsDir != null) {
			return FileUtil.joinPaths(packsDir, "animated_stickers");
		}
		
		return null;
	}

	public static String getPacksFile(Context context, String file) {
		String packsDir = getPacksDir(context);
		if (packsDir == null) {
			return null;
		}
		return FileUtil.joinPaths(packsDir, file);
	}
	
	public static String getCustomImagesDir(Context context) {
		String root = getRoot(context);
		if (root != null) {
			return FileUtil.joinPaths(root, "custom_images");
		}
		return null;
	}

	public static Uri getFileUri(Context context, File imageFile) {
		// The authority is the package name plus ".provider", so the manifest must declare a
		// FileProvider with that authority, or FileProvider throws.
		return FileProvider.getUriForFile(context, AndroidUtil.getPackageName(context) + ".provider", imageFile);
	}

	public static String getRootFile(Context context, String file) {
		String root = getRoot(context);
		if (root == null) {
			return null;
		}
		return FileUtil.joinPaths(root, file);
	}

	public static String getPacksDir(Context context) {
		String root = getRoot(context);
		if (root != null) {
			return FileUtil.joinPaths(root, "packs");
		}
		return null;
	}

	public static String getPhotoPath(Context context, AssetUri uri) {
		return FileUtil.joinPaths(Files.getPhotosDir(context), uri.getName());
	}

	public static String getPhotosDir(Context context) {
		String packsDir = Files.getPacksDir(context);
		if (packsDir != null) {
			return FileUtil.joinPaths(packsDir, "photos");
		}
		return null;
	}

	/**
	 * Returns null for a null context, and also when external storage has no files directory,
	 * after logging the storage state to help diagnose it. Only a successful result is cached, so
	 * a failed lookup is retried on the next call.
	 */
	@Nullable
	public static String getRoot(Context context) {
		if (context == null) {
			Log.assertFailed("Passed null context to getRoot - returning null!");
			return null;
		}
		
		if (cachedRoot != null) {
			return cachedRoot;
		}

		File storageDir = context.getExternalFilesDir(null);

		if (storageDir == null) {
			HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
			logger.logKeyValue("ExternalStorageState", Environment.getExternalStorageState());
			logger.logKeyValue("FilesDir", String.valueOf(context.getFilesDir()));
			return null;
		}

		cachedRoot = storageDir.getAbsolutePath();

		return cachedRoot;
	}

	public static String getSoundPath(Context context, Sound s) {
		return getSoundFile(context, s.getUri().getName());
	}

	public static String getSoundFile(Context context, String file) {
		return FileUtil.joinPaths(getSoundsDir(context), file);
	}

	public static String getSoundsDir(Context context) {
		String packsDir = getPacksDir(context);
		if (packsDir != null) {
			return FileUtil.joinPaths(packsDir, "sounds");
		}
		return null;
	}

	public static String getStickerPath(Context context, AssetUri asset) {
		return FileUtil.joinPaths(Files.getStickersDir(context), asset.getName());
	}

	private static String getStickersDir(Context context) {
		String packsDir = getPacksDir(context);
		if (packsDir != null) {
			return FileUtil.joinPaths(packsDir, "stickers");
		}
		return null;
	}

	/**
	 * Doesn't use the cached root: it asks for the external files directory each time and returns
	 * null if there isn't one. It creates the tmp folder but returns only a path with a random
	 * 8-character alphanumeric name; it doesn't create the file.
	 */
	public static String createTempFile(@NonNull Context context) {
		File tmpDirFile = context.getExternalFilesDir(null);
		if (tmpDirFile == null) {
			return null;
		}

		String tmpDir = FileUtil.joinPaths(tmpDirFile.getAbsolutePath(), "tmp");
		FileUtil.makeDirectory(tmpDir, true);
		return FileUtil.joinPaths(tmpDir, StringGenerator.generateRandom(StringGenerator.AlphaBet.ALPHANUMERIC, 8));
	}
}
