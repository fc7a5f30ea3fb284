package com.ixneren.common.android.media.model;

/**
 * A frame that can be laid over an image: its icon, its asset and where the image sits in it.
 */
public class Frame {
	private final String id;
	private final AssetUri iconUri;
	private final AssetUri assetUri;
	private final float[] posInfo;

	public Frame(String id, AssetUri iconUri, AssetUri assetUri, float[] posInfo) {
		this.id = id;
		this.iconUri = iconUri;
		this.assetUri = assetUri;
		this.posInfo = posInfo;
	}
}
