/*
 * Holds one content asset: an id, a type string, an AssetUri and a MultiTypeMap of attributes. It
 * is built either directly or by fromJson from a JSON object. fromJson fills the fields straight
 * from the parsed keys and, after logging, returns null when any of them cannot be read. The
 * setters let every field be replaced afterwards.
 */
package com.ixneren.content.assets;

import com.ixneren.common.MultiTypeMap;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.AssetUri;

import java.util.Iterator;

import org.json.JSONObject;

public class Asset {

	private static final String TAG = "Asset";

	public static final String ATTRIBUTE_NATURAL_WIDTH = "naturalWidth";
	public static final String ATTRIBUTE_MONOCHROME = "monochrome";

	private String id;

	private String type;

	private MultiTypeMap attributes;

	private AssetUri assetUri;

	/**
	 * Left package-private for fromJson, which fills the fields itself.
	 */
	Asset() {
	}

	public static Asset fromJson(String json) {
		Asset asset = new Asset();

		try {
			JSONObject jo = new JSONObject(json);

			// The keys id, assetUri.uri, type and attributes are all required: a missing key makes
			// the JSON getters throw, and the catch below turns that into a null result.
			asset.id = jo.getString("id");
			asset.assetUri = AssetUri.fromString(jo.getJSONObject("assetUri").getString("uri"));
			asset.type = jo.getString("type");

			JSONObject attributesJson = jo.getJSONObject("attributes");

			MultiTypeMap attributes = new MultiTypeMap();
			Iterator<String> keys = attributesJson.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Every attribute value is stored in its string form, so a number 120 becomes
				// "120" and a nested array is kept as its JSON text.
				attributes.put(key, String.valueOf(attributesJson.get(key)));
			}
			asset.attributes = attributes;

		} catch (Throwable e) {
			HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
			logger.logMessage("json: " + json);
			logger.logException(e);
			Log.logTrace(TAG, "Error parsing asset: " + e.getMessage());
			return null;
		}
		return asset;
	}

	/**
	 * @return the assetUri
	 */
	public AssetUri getAssetUri() {
		return assetUri;
	}

	/**
	 * @return the attributes
	 */
	public MultiTypeMap getAttributes() {
		return attributes;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return array of tags
	 */
	public String[] getTags() {
		// Reads the "tags" entry from attributes, which must be non-null here.
		return attributes.getStringArray("tags");
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param assetUri
	 *            the assetUri to set
	 */
	public void setAssetUri(AssetUri assetUri) {
		this.assetUri = assetUri;
	}

	/**
	 * @param attributes
	 *            the attributes to set
	 */
	public void setAttributes(MultiTypeMap attributes) {
		this.attributes = attributes;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return String.format("Asset [id=%s, type=%s, assetUri=%s, attributes=%s]", id, type, assetUri, attributes);
	}

	public Asset(String id, String type, AssetUri assetUri, MultiTypeMap attributes) {
		super();
		this.id = id;
		this.type = type;
		this.assetUri = assetUri;
		this.attributes = attributes;
	}

}
