/*
 * Parses a custom-images descriptor. The JSON object must contain "type" and a "files" value that
 * Gson reads as a String array. On JSONException the raw JSON is logged and the exception is
 * rethrown to the caller.
 */
package com.ixneren.photopicker;

import com.google.gson.Gson;
import com.ixneren.common.android.HandledExceptionLoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomImagesList {

	private String[] files;
	
	public static CustomImagesList parse(String json) throws JSONException {
		CustomImagesList cil = new CustomImagesList();
		
		try {
			JSONObject j = new JSONObject(json);
			// "type" is required; throws if missing
			j.getString("type");
			// getString renders the "files" value as JSON text, which Gson then parses into the
			// String array.
			cil.files = new Gson().fromJson(j.getString("files"), String[].class);
		} catch (JSONException e) {
			HandledExceptionLoggerFactory.getLogger().logMessage("json: " + json);
			throw (e);
		}
		
		return cil;
	}
	
	public String[] getFiles() {
		return files;
	}
}
