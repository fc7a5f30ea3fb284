/*
 * Finds, downloads and checks the JSON descriptor for a custom image set. The file name is
 * imagesId plus ".json", optionally remapped through the remote config map
 * "customImagesDescriptorFileNames". The file is cached in cacheDir and downloaded from
 * imagesBaseUrl/custom_images/imagesId only when it is not cached. A file is accepted only if it
 * contains the "_eof" marker; otherwise it is deleted so the next call downloads it again.
 */
package com.ixneren.photopicker;

import android.content.Context;

import com.ixneren.common.FileUtil;
import com.ixneren.common.SerializationUtil;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.DownloadCallback;
import com.ixneren.common.android.Downloader;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NetworkUtil;
import com.ixneren.common.android.RemoteConfigProviderFactory;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public class CustomImagesUtil {

	private static final String TAG = "CustomImagesUtil";

	/**
	 * An empty config, or a name missing from the map, leaves the name unchanged; a map entry
	 * "summer"→"summer_v2" turns "summer" into "summer_v2".
	 */
	private static String resolveFileName(String name) {
		String s = RemoteConfigProviderFactory.getProvider().getString("customImagesDescriptorFileNames");
		if (StringUtil.isEmpty(s)) {
			return name;
		}

		Map<?, ?> map = SerializationUtil.deserializeMap(s);

		String resolvedName = (String) map.get(name);
		if (resolvedName == null) {
			resolvedName = name;
		}

		return resolvedName;
	}
	
	public static String loadCustomImagesJson(Context context, String imagesBaseUrl, String cacheDir, String imagesId) {
		String jsonFileName = getDescriptorFileName(imagesId);
		final String jsonFilePath = FileUtil.joinPaths(cacheDir, jsonFileName);
		// download json if necessary
		if (!FileUtil.fileExists(jsonFilePath)) {
			String url = FileUtil.joinPaths(imagesBaseUrl, "custom_images", imagesId, jsonFileName);

			// Without a cached file and without a network connection, null is returned without
			// trying a download.
			if (!NetworkUtil.isNetworkAvailable(context)) {
				return null;
			}

			(new Downloader(url, jsonFilePath,
					null,
					true, new DownloadCallback<String>() {

				@Override
				public void onStateChanged(int state) {			
				}

				@Override
				public void onProgress(int progress) {
				}

				@Override
				public void onSuccess(String id) {
				}

				@Override
				public void onError(Throwable e) {
					// onError deletes the partial file, so the existence check below fails and
					// null is returned.
					Log.logError(TAG, "download Error: ", e);
					HandledExceptionLoggerFactory.getLogger().logException(e);
					// remove any partially downloaded file
					FileUtil.deleteFile(jsonFilePath);
				}
			})).run();
		}


		String json = null;
		try {
			if (!FileUtil.fileExists(jsonFilePath)) {
				throw new IOException(jsonFilePath + ": File not found. Probably download error.");
			}

			json = FileUtil.readTextFile(jsonFilePath);

			// DOTALL lets .* span newlines, so the marker may appear anywhere in the text; a
			// truncated download lacks it.
			Pattern p = Pattern.compile(".*\"_eof\":\"eof\"\\}.*", Pattern.DOTALL);
			if (!p.matcher(json).matches()) {
				throw new IOException("Invalid file magic, expected: " + p.toString());
			}

		} catch (Throwable e) {
			Log.logError(TAG, "Couldn't read custom image json:", e);
			HandledExceptionLoggerFactory.getLogger().logException(e);

			// corrupt json file, delete
			FileUtil.deleteFile(jsonFilePath);
			return null;
		}

		return json;
	}

	private static String getDescriptorFileName(String imagesId) {
		return resolveFileName(imagesId) + ".json";
	}

	/**
	 * The same directory as the descriptor URL without the file name; the fragment joins image
	 * file names onto it.
	 */
	public static String getCustomImagesDir(String imagesBaseUrl, String imagesId) {
		return FileUtil.joinPaths(imagesBaseUrl, "custom_images", imagesId);
	}
}
