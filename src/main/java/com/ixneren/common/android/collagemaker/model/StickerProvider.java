/*
 * Maps a sticker id to an AssetUri; ImageLoader treats null as not found.
 */
package com.ixneren.common.android.collagemaker.model;

import android.content.Context;

import com.ixneren.common.android.media.model.AssetUri;

public interface StickerProvider {

	public AssetUri findSticker(Context context, String stickerId);
}
