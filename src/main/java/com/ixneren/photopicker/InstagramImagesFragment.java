/*
 * Instagram tab: it signs the user in through InstagramApp's dialog and loads the account's images
 * for the filter chosen in a spinner. Each load runs in LoadInstagramImagesTask, which clears the
 * grid first, appends items to the inherited list on a worker thread, and sets the status text,
 * spinner and grid when done. Only the latest task is tracked, and starting a load cancels the
 * previous one. An authentication failure during a load logs out and reopens the login dialog.
 */
package com.ixneren.photopicker;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixneren.common.android.Log;
import com.ixneren.common.android.instagram.InstagramApp;
import com.ixneren.photopicker.lib.R;

import java.io.IOException;
import java.util.List;

public class InstagramImagesFragment extends ImagesFragment {
	private static final String TAG = InstagramImagesFragment.class.getSimpleName();
	/**
	 * Its ordinal doubles as the spinner position, so the enum order must match the
	 * instagram_filters array.
	 */
	private InstagramApp.ImagesFilter filter = InstagramApp.ImagesFilter.RECENT;
	private InstagramApp instagramApp;
	private Button loginButton;
	private TextView statusText;
	private Spinner filterSpinner;


	/**
	 * Does nothing without an access token. cancel(false) does not interrupt the old task: it
	 * stops at its next isCancelled check, and AsyncTask then skips its onPostExecute.
	 */
	private void loadImages(InstagramApp.ImagesFilter filter) {
		if (instagramApp.hasAccessToken()) {
			if (loadTask != null) {
				loadTask.cancel(false);
			}
			loadTask = new LoadInstagramImagesTask();
			// The thread-pool executor lets the new task start without queuing behind the
			// cancelled one, as the default serial executor would require.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filter);
		}
	}
	
	/**
	 * The Handler is bound to the thread calling login, the UI thread here, so the listener's work
	 * is posted back there whatever thread reports it.
	 */
	private void login() {
		statusText.setVisibility(View.GONE);
		final Handler handler = new Handler();
		instagramApp.showDialog();
		instagramApp.setListener(new InstagramApp.OAuthAuthenticationListener() {

			@Override
			public void onSuccess() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						loginButton.setVisibility(View.GONE);
						loginButton.setEnabled(false);
						filterSpinner.setVisibility(View.VISIBLE);
						// Loads the filter already selected, not necessarily RECENT.
						loadImages(filter);
					}
				});

			}

			@Override
			public void onFailure(final String error) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						showLoginError(error);
					}
				});
			}
		});
	}

	/**
	 * Returns the tab to its signed-out state and shows the error text.
	 */
	void showLoginError(String error) {
		hideLoading();
		loginButton.setVisibility(View.VISIBLE);
		loginButton.setEnabled(true);
		statusText.setText(error);
		statusText.setVisibility(View.VISIBLE);
		filterSpinner.setVisibility(View.GONE);
	}

	private LoadInstagramImagesTask loadTask;
	/**
	 * Loads one filter's images. Its own filter field shadows the fragment's and is copied there
	 * only after a non-empty load.
	 */
	private class LoadInstagramImagesTask extends AsyncTask<InstagramApp.ImagesFilter, Void, Boolean> {
		private boolean authFailed;
		private InstagramApp.ImagesFilter filter;
		private int imageCount;

		@Override
		protected Boolean doInBackground(InstagramApp.ImagesFilter... params) {
			this.filter = params[0];
			try {
				List<InstagramApp.ImageInfo> imageInfos = instagramApp.getImages(filter);
				// Cancellation is checked before and between items, so a superseded task stops
				// adding to the shared list.
				if (isCancelled()) {
					return false;
				}
				for (InstagramApp.ImageInfo image : imageInfos) {
					if (isCancelled()) {
						return false;
					}
					InstagramImagesFragment.this.addImage(new PhotoPickerMediaInfo(PhotoPickerSource.INSTAGRAM, image.getStandardUrl(), image.getThumbnailUrl()));
				}
				imageCount = imageInfos.size();
				return true;
			}catch(InstagramApp.AuthenticationException e) {
				Log.logError("Instagram", "Authentication exception:" , e);
				authFailed = true;

			}catch(IOException e) {
				Log.logError("Instagram", "Can't get images: ",e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			InstagramImagesFragment.this.hideLoading();
			filterSpinner.setVisibility(View.VISIBLE);
			// Example: an expired token sets authFailed and returns false. The load-failed text
			// shows, then logout and login run below, and login hides that text again.
			if (!result) {
				statusText.setText(R.string.instagram_load_failed);
				statusText.setVisibility(View.VISIBLE);
			}else {
				if (imageCount == 0) {
					statusText.setText(R.string.instagram_no_images);
					statusText.setVisibility(View.VISIBLE);
				}else {
					updateGrid();
					InstagramImagesFragment.this.filter = filter;
				}
			}
			
			if (authFailed) {
				instagramApp.logout();
				login();
			}
		}

		@Override
		protected void onPreExecute() {
			statusText.setVisibility(View.GONE);
			InstagramImagesFragment.this.showLoading();
			InstagramImagesFragment.this.clearImages();
			updateGrid();
		}				
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_instagram_images, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Shows any images the list kept from an earlier view of this fragment.
		super.onViewCreated(view, savedInstanceState);
		updateGrid();
		
		loginButton = (Button) view.findViewById(R.id.instagram_login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				login();
			}
		});
		
		filterSpinner = (Spinner) view.findViewById(R.id.instagram_filter_spinner);		
		ArrayAdapter<CharSequence> filtersArrayAdapter = ArrayAdapter.createFromResource(
	            getActivity(), R.array.instagram_filters, android.R.layout.simple_spinner_item);
		filtersArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterSpinner.setAdapter(filtersArrayAdapter);
		// Setting the selection may fire onItemSelected with this same position, which the check
		// below ignores.
		filterSpinner.setSelection(filter.ordinal());
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The current filter is already loaded or loading.
				if (position == filter.ordinal()) {
					return;
				}
				// The spinner position maps straight to the enum by ordinal.
				filter = InstagramApp.ImagesFilter.values()[position];
				loadImages(filter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> view) {			
			}
		});
		
		statusText = (TextView) view.findViewById(R.id.instagram_status_text);
		statusText.setVisibility(View.GONE);
		
		PhotoPickerActivity.Configuration configuration = getConfiguration();
		// Built from the host's configuration, so the activity must already be a
		// PhotoPickerActivity with its configuration set.
		instagramApp = new InstagramApp(getActivity(), configuration.instagramClientId, configuration.instagramSecretId, configuration.instagramCallbackUrl);		
		
		if (!instagramApp.hasAccessToken()) {
			loginButton.setVisibility(View.VISIBLE);
			loginButton.setEnabled(true);
			filterSpinner.setVisibility(View.GONE);
		}else {
			loginButton.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			filterSpinner.setVisibility(View.VISIBLE);
			
			// Loads only when the list is empty, so a recreated view reuses images already
			// fetched.
			if (!hasImages()) {
				loadImages(filter);						
			}
		}
	}
}
