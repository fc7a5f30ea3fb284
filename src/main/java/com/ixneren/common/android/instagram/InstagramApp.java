/*
 * Runs an OAuth authorization-code login against Instagram, then reads image lists with the
 * resulting token. The constructor restores any saved token from InstagramSession and gives the
 * authorize URL to an InstagramDialog. When the dialog reports a code, GetAccessTokenTask posts it
 * to the token endpoint off the UI thread, saves the token and user fields through the session,
 * and reports to the listener. The accessToken field, shared by the task, getImages and logout,
 * decides whether the app counts as logged in. Results reach the listener only if setListener was
 * called before the task finishes.
 */
package com.ixneren.common.android.instagram;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.NetworkUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Main class to get instagram authentication
public class InstagramApp {

	private static final String TAG = "InstagramApp";
	private String clientId;
	private String clientSecret;

	private String authUrl;

	/**
	 * Static, so each new InstagramApp overwrites the redirect URI that every instance's token
	 * request uses.
	 */
	public static String redirectUri = "";

	private InstagramDialog dialog;
	private OAuthAuthenticationListener listener;
	private Context context;
	/**
	 * Null means not logged in. It is set at construction and by a successful exchange, and
	 * cleared by logout.
	 */
	private String accessToken;
	private InstagramSession session;

	public InstagramApp(Context context, String clientId, String clientSecret, String callbackUrl) {
		this.context = context;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		session = new InstagramSession(context);
		// A token saved by an earlier login is restored here, so hasAccessToken can be true before
		// any dialog is shown.
		accessToken = session.getAccessToken();

		redirectUri = callbackUrl;

		String url = "https://api.instagram.com/oauth/access_token" + "?client_id=" + clientId + "&client_secret=" + clientSecret + "&redirect_uri="
				+ redirectUri + "&grant_type=authorization_code";


		// Scopes are joined with '+', the URL-encoded form of a space.
		authUrl = "https://api.instagram.com/oauth/authorize/" + "?client_id=" + clientId + "&redirect_uri="
						+ redirectUri + "&response_type=code&display=touch&scope=likes+comments+relationships";

		// The exchange runs on the thread pool executor rather than the default serial one, so it
		// does not queue behind other AsyncTasks.
		InstagramDialog.OAuthDialogListener dialogListener = new InstagramDialog.OAuthDialogListener() {
			@Override
			public void onComplete(String code) {
				GetAccessTokenTask t = new GetAccessTokenTask();
				t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);

			}

			@Override
			public void onError(String error) {
				listener.onFailure("Authorization failed");
			}
		};

		dialog = new InstagramDialog(context, authUrl, dialogListener);
	}

	public void showDialog() {
		dialog.show();
	}

	/**
	 * Returns thumbnail and standard-resolution URLs for one page of media. It throws
	 * AuthenticationException when no token is held, and IOException on network failure or a meta
	 * code other than 200.
	 */
	public List<ImageInfo> getImages(ImagesFilter filter) throws AuthenticationException, IOException {
		if (!hasAccessToken()) {
			Log.e(TAG, "No access token, throwing exception");
			throw new AuthenticationException();
		}
		List<ImageInfo> images = new ArrayList<ImageInfo>();

		String url = null;
		switch (filter) {
		case FEED:
			url = "https://api.instagram.com/v1/users/self/feed?access_token=" + accessToken;
			break;
		case POPULAR:
			url = "https://api.instagram.com/v1/media/popular?access_token=" + accessToken;
			break;
		case RECENT:
			url = "https://api.instagram.com/v1/users/self/media/recent?access_token=" + accessToken;
			break;
		}

		String respStr =  NetworkUtil.fetchText(url, new byte[8192]);
		
		try {
			JSONObject json = new JSONObject(respStr);
			JSONObject meta = json.getJSONObject("meta");
			int code = meta.getInt("code");
			if (code != 200) {
				String error = meta.getString("error_message");
				Log.e(TAG, "Got code: " + code + " error: " + error + " aborting.");
				throw new IOException(error);
			}
			JSONArray images_arrays = json.getJSONArray("data");
			int len = images_arrays.length();
			for (int i = 0; i < len; i++) {
				JSONObject image_root = images_arrays.getJSONObject(i);
				// Items without an images object are skipped, so the list can be shorter than the
				// data array.
				if (!image_root.has("images"))
					continue;
				JSONObject images_list = image_root.getJSONObject("images");
				JSONObject thumbnail_images = images_list.getJSONObject("thumbnail");
				String thumbnail = thumbnail_images.getString("url");
				JSONObject standard_images = images_list.getJSONObject("standard_resolution");
				String standard = standard_images.getString("url");
				images.add(new ImageInfo(thumbnail, standard));
			}
		} catch (JSONException e) {
			// A parse error is only logged, so the caller gets whatever was parsed before it,
			// possibly an empty list.
			Log.e(TAG, "Error parsing json:", e);
		}

		return images;
	}

	/**
	 * doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it, which
	 * is why the progress dialog is created and dismissed there.
	 */
	private class GetAccessTokenTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;
		private String errorMessage;

		@Override
		protected Boolean doInBackground(String... params) {
			String code = params[0];
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL("https://api.instagram.com/oauth/access_token");
				
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
				String TokenUrlParameters = "client_id=" + clientId + "&client_secret=" + clientSecret + "&grant_type=authorization_code"
						+ "&redirect_uri=" + redirectUri + "&code=" + code;
				writer.write(TokenUrlParameters);
				// Closing the writer flushes the form body before the response is read.
				writer.close();
				String response = FileUtil.readToString(urlConnection.getInputStream());

				JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();

				// accessToken is set before the user fields are read, so a response without user
				// data leaves the field set but unsaved while the task reports failure.
				accessToken = jsonObj.getString("access_token");

				String id = jsonObj.getJSONObject("user").getString("id");
				String user = jsonObj.getJSONObject("user").getString("username");
				String name = jsonObj.getJSONObject("user").getString("full_name");

				session.saveSession(accessToken, id, user, name);
				return true;

			} catch (Exception ex) {
				Log.e(TAG, "Could not fetch access token: ", ex);
				errorMessage = ex.getLocalizedMessage();

			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (listener != null) {
				if (result) {
					listener.onSuccess();
				} else {
					listener.onFailure(errorMessage);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public boolean hasAccessToken() {
		// Checks only for null; the token is not validated with the server.
		return (accessToken == null) ? false : true;
	}

	public void logout() {
		// Calling logout again when already logged out does nothing.
		if (accessToken != null) {
			session.clear();
			accessToken = null;
		}
	}

	public void setListener(OAuthAuthenticationListener listener) {
		this.listener = listener;
	}

	public interface OAuthAuthenticationListener {
		public void onSuccess();

		public void onFailure(String error);
	}

	public enum ImagesFilter {
		FEED, RECENT, POPULAR;
	}

	public static class AuthenticationException extends Exception { }
	
	/**
	 * An inner class, so each ImageInfo keeps a reference to its InstagramApp.
	 */
	public class ImageInfo {
		private String thumbnailUrl;
		private String standardUrl;

		public ImageInfo(String thumbnailUrl, String standardUrl) {
			super();
			this.thumbnailUrl = thumbnailUrl;
			this.standardUrl = standardUrl;
		}

		public String getStandardUrl() {
			return standardUrl;
		}

		public String getThumbnailUrl() {
			return thumbnailUrl;
		}
		
	}
}
