/*
 * Lets the user log in to Facebook through a LoginButton, then fills the shared image grid with
 * pictures from the album named by R.string.facebook_album_name. onViewCreated wires the button to
 * a CallbackManager, and onActivityResult must forward results to it for login callbacks to
 * arrive. After a successful login the login UI is hidden and loading starts, or loading starts at
 * once if the user is already logged in and no images are held. Request callbacks report pictures,
 * an empty album, an error or completion, and post their UI changes through a Handler.
 */
package com.ixneren.photopicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.facebook.FacebookUtil;
import com.ixneren.photopicker.lib.R;

/**
 * A fragment that lets a user pick pictures from their Facebook account
 */
public class FacebookImagesFragment extends ImagesFragment {

	private static final String TAG = FacebookImagesFragment.class.getSimpleName();
	
	/**
	 * Created in onViewCreated; onActivityResult dereferences it.
	 */
	private CallbackManager callbackManager;
	private LoginButton loginButton;
	private TextView statusText;
	
	/**
	 * Start requesting user's pictures
	 */
	private void loadFacebookImages() {
		clearImages();
    	updateGrid();
		
		showLoading();
		// Created on the calling UI thread, so the Runnables posted from the request callbacks run
		// there.
		final Handler handler = new Handler();
		FacebookUtil.UserImageListRequest uir = new FacebookUtil.UserImageListRequest() {			
			@Override
			public void onPictureReceived(final String thumbnailUrl, final String pictureUrl) {
				// The image is added to the list right away; only hiding the spinner and redrawing
				// the grid are posted.
				addImage(new PhotoPickerMediaInfo(PhotoPickerSource.FACEBOOK, pictureUrl, thumbnailUrl));
				handler.post(new Runnable() {					
					@Override
					public void run() {
						hideLoading();
						updateGrid();						
					}
				});
			}

			@Override
			public void onNoPictures() {
				handler.post(new Runnable() {					
					@Override
					public void run() {
						hideLoading();
						statusText.setText(R.string.facebook_no_pictures);
						statusText.setVisibility(View.VISIBLE);						
					}
				});
			}

			@Override
			public void onError(final String errorMessage) {
				handler.post(new Runnable() {					
					@Override
					public void run() {
						// The error may be delivered after the fragment detached or its activity
						// began finishing, so the UI is left untouched then.
						if (!hasActivity()) {
							return;
						}
						
						if (!AndroidUtil.isFinishingOrDestroyed(getActivity())) {
							hideLoading();
							statusText.setText(errorMessage);
							statusText.setVisibility(View.VISIBLE);
							loginButton.setVisibility(View.VISIBLE);
							loginButton.setEnabled(true);
						}
					}
				});
			}

			@Override
			public void onComplete() {
				handler.post(new Runnable() {					
					@Override
					public void run() {
						hideLoading();						
					}
				});
			}			
		};
		uir.requestUserImages("me", getString(R.string.facebook_album_name));

	}
	
	/**
	 * Hides the login UI before loading so a fresh list replaces any earlier status message.
	 */
	private void onLoginSuccess() {
		loginButton.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		loadFacebookImages();
	}

	/**
	 * Re-enables the button so the user can try logging in again.
	 */
	private void showError(String message) {
		hideLoading();
		loginButton.setEnabled(true);
		statusText.setText(message);
		statusText.setVisibility(View.VISIBLE);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forward the LoginButton's FacebookCallback never receives the login result.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.facebook_images_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
		updateGrid();

		statusText = (TextView)view.findViewById(R.id.status_text);
		
		callbackManager = CallbackManager.Factory.create();
		
		loginButton = (LoginButton)view.findViewById(R.id.login_button);
		// The "permissions" string array must be supplied in the fragment arguments by the caller.
		String[] permissions = getArguments().getStringArray("permissions");
		loginButton.setReadPermissions(permissions);
		// Ties the login flow to this fragment so the result comes back through its
		// onActivityResult.
		loginButton.setFragment(this);
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				onLoginSuccess();
			}

			@Override
			public void onCancel() {
				// A cancelled login shows the same error text, formatted with the literal "null".
				String error = "null";

				String errorMessage = String.format(getString(R.string.facebook_login_error), error);

				showError(errorMessage);
			}

			@Override
			public void onError(FacebookException error) {
				// A null exception or a null message yields an empty detail string.
				String errorMsg = error != null ? StringUtil.nullToEmpty(error.getLocalizedMessage()) : "";
				String errorMessage = String.format(getString(R.string.facebook_login_error), errorMsg);

				showError(errorMessage);
			}
		});
		
		if (!FacebookUtil.isLoggedIn()) {
			loginButton.setVisibility(View.VISIBLE);
			loginButton.setEnabled(true);			
		} else {
			loginButton.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			// Images still held, for example after a view recreation, are shown by the updateGrid
			// call above and are not reloaded.
			if (!hasImages()) {
				loadFacebookImages();
			}
		}

	}
}
