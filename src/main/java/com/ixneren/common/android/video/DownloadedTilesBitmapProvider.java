/*
 * Supplies a tiles bitmap by decoding an image file found through an asset URI. The key and the
 * tile geometry are passed up to TilesBitmapProvider.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixneren.common.android.Files;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.AssetUri;

public class DownloadedTilesBitmapProvider extends TilesBitmapProvider {
	private AssetUri assetUri;
	
	public DownloadedTilesBitmapProvider(AssetUri assetUri, String key, int tileWidth, int tileHeight, int numberOfTiles) {
		super(key, tileWidth, tileHeight, numberOfTiles);
		
		this.assetUri = assetUri;
	}

	@Override
	public Bitmap createBitmap(Context c, int width, int height) {
		// Only external assets are handled here; the message points resource assets elsewhere.
		Log.mustBeTrueWithMessage(assetUri.isExternal(), "If it's from resource, use ResourceTilesBitmapProvider");
		// BitmapFactory.decodeFile returns null when the file cannot be decoded, so callers can
		// receive null.
		return BitmapFactory.decodeFile(Files.getAssetPath(c, assetUri));
	}
}
