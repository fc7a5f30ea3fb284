package com.ixneren.common.android.media.model;

import android.content.Context;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Log;

public class AssetUri {
	private static final String PREFIX_RESOUCE_DRAWABLE = "drawable://";
	private static final String PREFIX_DEPRECATED = "res://";
	private static final String PREFIX_RESOUCE_RAW = "raw://";
	private static final String PREFIX_EXTERNAL = "external://";
	
	private String uri;
	/**
	 * Transient, so it is not serialized with the uri. 0 means unresolved, which is also what
	 * getIdentifier returns when nothing matches, so a failed lookup is repeated on every call.
	 */
	private transient int cachedResourceId;
	
	private AssetUri() {}
	
	public static AssetUri fromAssetUriString(String uri) {
		// Only this factory checks for "://"; fromString stores whatever it is given.
		Log.mustBeTrueWithMessage(uri.contains("://"), "Not a legal uri representation: " + uri);
		
		AssetUri assetUri = new AssetUri();
		assetUri.uri = uri;
		return assetUri;
	}
	
	public static AssetUri fromDrawable(String resourceName) {
		return new AssetUri(PREFIX_RESOUCE_DRAWABLE + resourceName);
	}
	
	public static AssetUri fromExternal(String absolutePath) {
		return new AssetUri(PREFIX_EXTERNAL + absolutePath);
	}
	
	public static AssetUri fromRaw(String resourceName) {
		return new AssetUri(PREFIX_RESOUCE_RAW + resourceName);
	}
	
	public static AssetUri fromString(String uri) {
		return new AssetUri(uri);
	}
	
	private AssetUri(String uri) {
		this.uri = uri;
	}
	
	public String getName() {
		return this.uri.substring(uri.indexOf("://") + 3);
	}
	
	public int getResourceId(Context c) {
		if (this.cachedResourceId != 0) {
			return this.cachedResourceId;
		}

		// External and other schemes have no resource id, so 0 is returned without caching.
		if (!isFromResources()) {
			return 0;
		}
		
		String resourceDirName = this.uri.startsWith(PREFIX_RESOUCE_DRAWABLE) || this.uri.startsWith(PREFIX_DEPRECATED) ? "drawable" : "raw";
		this.cachedResourceId = c.getResources().getIdentifier(getName(), resourceDirName, AndroidUtil.getPackageName(c));
		return this.cachedResourceId;
	}
	
	public boolean isExternal() {
		return this.uri.startsWith(PREFIX_EXTERNAL);
	}

	public boolean isFromResources() {
		return this.uri.startsWith(PREFIX_RESOUCE_DRAWABLE) || this.uri.startsWith(PREFIX_RESOUCE_RAW) || this.uri.startsWith(PREFIX_DEPRECATED);
	}
	
	public String toString() {
		return this.uri;
	}
}
