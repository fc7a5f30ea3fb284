package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A {@link TilesBitmapProvider} which loads the tiles bitmap using a resource id.
 *
 */
public class ResourceTilesBitmapProvider extends TilesBitmapProvider {

    private int resId;

    /**
     * Instantiates a {@link ResourceTilesBitmapProvider}.
     * 
     * @param resId The Android resource id
     */
    public ResourceTilesBitmapProvider(int resId, String key, int tileWidth, int tileHeight, int tileCount) {
        // The key and tile geometry are handled by the superclass.
        super(key, tileWidth, tileHeight, tileCount);

        this.resId = resId;
    }

    @Override
    public Bitmap createBitmap(Context context, int width, int height) {
        // The requested size is ignored and the full resource is decoded on every call.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

}
