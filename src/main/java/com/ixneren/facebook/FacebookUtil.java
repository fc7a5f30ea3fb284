/*
 * Wraps Facebook Graph API calls. One method fetches the logged-in user's profile fields into a
 * UserData value and blocks until the response arrives. Another checks for login by testing for a
 * current access token. A third asynchronously lists a user's uploaded photos and reports each one
 * through abstract callbacks. A missing or malformed profile field becomes null on its own rather
 * than failing the whole fetch.
 */
package com.ixneren.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtil {
	/**
	 * An immutable holder for profile strings; any field may be null when the response lacked it.
	 */
	public static class UserData implements Proguard.Keep {
		private String displayName;
		private String id;
		private String email;
		private String gender;
		private String ageRange;
		private String timeZone;
		private String birthday;
		private String currency;

		public UserData(String id, String displayName, String email, String gender, String birthday, String ageRange, String timeZone, String currency) {
			this.id = id;
			this.displayName = displayName;
			this.email = email;
			this.gender = gender;
			this.birthday = birthday;
			this.ageRange = ageRange;
			this.timeZone = timeZone;
			this.currency = currency;
		}

		public String getAgeRange() {
			return ageRange;
		}

		public String getBirthday() {
			return birthday;
		}

		public String getCurrency() {
			return currency;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getEmail() {
			return email;
		}

		public String getGender() {
			return gender;
		}

		public String getId() {
			return id;
		}

		public String getTimeZone() {
			return timeZone;
		}
	}

	/**
	 * Any failure, including a missing key, is logged and gives null.
	 */
	private static String getStringOrNull(JSONObject jsonObject, String name) {
		String s = null;
		try {
			s = jsonObject.getString(name);
		} catch (Throwable t) {
			Log.logError("FacebookUtil", "Error:", t);
		}
		return s;
	}

	/**
	 * @return null if there is no access token or no response
	 */
	public static UserData fetchCurrentUserData() {
		UserData ud = null;
		if (AccessToken.getCurrentAccessToken() != null) {
			GraphRequest request = GraphRequest.newMeRequest(
					AccessToken.getCurrentAccessToken(),
					null);
			Bundle parameters = new Bundle();
			// These field names are read back below; currency comes back as a nested object and is
			// unpacked separately.
			parameters.putString("fields", "id,age_range,timezone,currency,name,email,gender,birthday");
			request.setParameters(parameters);
			// Blocks the calling thread until the Graph request completes.
			GraphResponse graphResponse = request.executeAndWait();

			if (graphResponse != null) {
				JSONObject jo = graphResponse.getJSONObject();
				if (jo != null) {
					String id = getStringOrNull(jo, "id");
					String ageRange = getStringOrNull(jo, "age_range");
					String timeZone = getStringOrNull(jo, "timezone");

					String currency = null;
					// Currency is read from the nested object's user_currency key. If the currency
					// object is missing, the error is logged and currency stays null.
					try {
						JSONObject currencyObject = jo.getJSONObject("currency");
						currency = getStringOrNull(currencyObject, "user_currency");
					} catch (Throwable t) {
						Log.logError("FacebookUtil", "error: ", t);
					}

					String name = getStringOrNull(jo, "name");
					String email = getStringOrNull(jo, "email");
					String gender = getStringOrNull(jo, "gender");
					String birthday = getStringOrNull(jo, "birthday");
					// The constructor takes the id first and the name second, so the response's
					// name field becomes displayName.
					ud = new UserData(id, name, email, gender, birthday, ageRange, timeZone, currency);
				}
			}
		}

		return ud;
	}

	public static boolean isLoggedIn() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	/**
	 * Subclasses receive the results of requestUserImages through the four callbacks.
	 */
	public static abstract class UserImageListRequest {
		protected static final String TAG = "UserImageListRequest";

		public UserImageListRequest() {
		}

		public abstract void onComplete();
		public abstract void onError(String err);
		public abstract void onNoPictures();
		public abstract void onPictureReceived(String thumbUrl, String fullImageSourceUrl);

		/**
		 * The request is signed with the SDK's current access token, and results arrive in the
		 * callback after executeAsync.
		 */
		public void requestUserImages(String userId, String accessToken) {
			Bundle params = new Bundle();
			params.putString("fields", "source,picture");

			GraphRequest request = new GraphRequest(
					AccessToken.getCurrentAccessToken(),
					"/" + userId +"/photos/uploaded",
					params,
					HttpMethod.GET,
					new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {
							try {
								if (response.getError() == null) {
									JSONObject jObject = response.getJSONObject();
									JSONArray jPictures = jObject.getJSONArray("data");
									new StringBuilder().append("Got: ").append(jPictures.length()).append(" pictures.");
									// An empty list gets only onNoPictures. Otherwise each photo
									// is reported in order, with picture as the thumbnail and
									// source as the full image.
									if (jPictures.length() == 0) {
										onNoPictures();
									} else {
										for (int i=0;i<jPictures.length();i++) {
											JSONObject jPic = jPictures.getJSONObject(i);
											onPictureReceived(jPic.getString("picture"), jPic.getString("source"));
										}
									}
								} else {
									onError(response.getError().getErrorMessage());
								}
							} catch (JSONException e) {
								onError(e.getLocalizedMessage());
							}
							// Runs after a success, an empty list, a Graph error or a
							// JSONException alike.
							onComplete();
						}
					});
			request.executeAsync();
		}
	}
}
