/*
 * Shows a grid of images listed in a remote JSON descriptor. onViewCreated reuses images the
 * fragment already holds, or starts a background task. The task gets the descriptor through
 * CustomImagesUtil, parses it with CustomImagesList, and turns each listed file into a
 * PhotoPickerMediaInfo with a matching "_th" thumbnail. Results reach the grid in batches of ten
 * on the UI thread, and any failure shows the loading view instead.
 */
package com.ixneren.photopicker;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.photopicker.lib.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CustomImagesFragment extends ImagesFragment {

	/**
	 * Assigned in onCreateView, so it is non-null from then on; it is made visible only on the
	 * failure paths.
	 */
	private View loadingView;

	/**
	 * Called from doInBackground, so the visibility change is posted to the UI thread; it does
	 * nothing once the fragment has no activity.
	 */
	private void showLoadingView() {

		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * The keys "ciid" and "cibu" must match the ones read in onViewCreated.
	 */
	public static CustomImagesFragment newInstance(String imagesBaseUrl, String imagesId) {
		CustomImagesFragment fragment = new CustomImagesFragment();

		Bundle args = new Bundle(3);
		args.putString("ciid", imagesId);
		args.putString("cibu", imagesBaseUrl);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_images_fragment, container, false);
		loadingView = view.findViewById(R.id.loading_view);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		String imagesBaseUrl = getArguments().getString("cibu");
		String imagesId = getArguments().getString("ciid");

		// When the fragment still holds images, for example after its view is recreated, the grid
		// is redrawn without reloading.
		if (hasImages()) {
			updateGrid();
		} else {
			String mappedCacheDir = Files.getCustomImagesDir(getActivity().getApplicationContext());
			if (mappedCacheDir != null) {
				new CustomImagesLoadTask(mappedCacheDir, imagesBaseUrl, imagesId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// Without a cache directory no load is attempted and only the loading view is
				// shown.
				loadingView.setVisibility(View.VISIBLE);
			}
		}
	}

	class CustomImagesLoadTask extends AsyncTask<Void, List<PhotoPickerMediaInfo>, Void> {

		private String imagesId;
		private String imagesBaseUrl;
		private String cacheDir;
		private Context context;

		CustomImagesLoadTask(String mappedCacheDir, String imagesBaseUrl, String imagesId) {
			this.imagesId = imagesId;
			this.imagesBaseUrl = imagesBaseUrl;
			this.cacheDir = mappedCacheDir;
			// The activity is captured here, on the UI thread, because getActivity may return null
			// later while the task runs.
			this.context = getActivity();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("CustomImagesLoadTask");
			String json = CustomImagesUtil.loadCustomImagesJson(context, imagesBaseUrl, cacheDir, imagesId);
			// Null means there was no network with no cached descriptor, the download failed, or
			// the file lacked its end marker.
			if (json == null) {
				showLoadingView();
				return null;
			}


			CustomImagesList customImages = null;
			try {			
				customImages = CustomImagesList.parse(json);
			} catch (JSONException e) {
				HandledExceptionLoggerFactory.getLogger().logException(e);
				showLoadingView();
				return null;
			}
			List<PhotoPickerMediaInfo> images = new ArrayList<>(10);
			String customImagesDir = CustomImagesUtil.getCustomImagesDir(imagesBaseUrl, imagesId);			
			for (String filename : customImages.getFiles()) {
				String baseName = FileUtil.getBaseName(filename);
				String extension = FileUtil.getExtension(filename);
				// Uses the base name and extension from FileUtil: base "beach" with extension
				// "jpg" gives thumbnail "beach_th.jpg", and both paths sit under the images
				// directory.
				String thumbName = baseName + "_th." + extension;

				
				images.add(new PhotoPickerMediaInfo(PhotoPickerSource.IXNEREN, 
						FileUtil.joinPaths(customImagesDir, filename),
						FileUtil.joinPaths(customImagesDir, thumbName)));

				// Every tenth image publishes the batch and starts a fresh list, so the UI thread
				// never sees a list that is still being filled. With 23 files, batches of 10, 10
				// and 3 are published; with exactly 20, the final publish below sends an empty
				// list.
				if ((images.size() % 10) == 0) {
					publishProgress(images);
					images = new ArrayList<>(10);
				}
			}

			publishProgress(images);

			return null;
		}

		@Override
		protected void onProgressUpdate(List<PhotoPickerMediaInfo>... values) {
			// Runs on the UI thread; each call carries a single batch.
			List<PhotoPickerMediaInfo> newImages = values[0];
			addImages(newImages);
			updateGrid();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and empties the grid so a reload does
			// not duplicate entries.
			clearImages();
			updateGrid();
		}

	}
}
