/*
 * Serves one bitmap that packs tiles of equal size in a grid, filled row by row, and gives out
 * texture coordinates for each tile. A subclass supplies the pixels through createBitmap.
 * loadBitmap calls it only while no bitmap is held, keeps the result, and records the full image
 * size and column count from it. getTileBuffer needs that column count to place a tile. Its
 * coordinate buffers are cached per tile index and are kept after release, which drops only the
 * bitmap.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.math.Range2F;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A {@link BitmapProvider} that holds {@link #getNumberOfTiles()} tiles, of the same dimensions.
 */
public abstract class TilesBitmapProvider extends BitmapProvider {
    private String identity;
    private int tileWidth;
    private int tileHeight;
    private int fullImageWidth;
    private int fullImageHeight;
    /**
     * Number of whole tiles that fit across the image width; it stays zero until a bitmap is set.
     */
    private int columns;
    private int numberOfTiles;
    private Bitmap bitmap;
    private FloatBuffer[] tileBuffers;

    /**
     * Constructor
     * 
     * @param identity
     *            A string that sets a unique identity for the tiles
     * @param tileWidth
     *            The width of the tiles, in pixels
     * @param tileHeight
     *            The height of the tiles, in pixels
     * @param numberOfTiles
     *            The number of tiles
     */
    TilesBitmapProvider(String identity, int tileWidth, int tileHeight, int numberOfTiles) {
        this.identity = identity;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.numberOfTiles = numberOfTiles;
        tileBuffers = new FloatBuffer[numberOfTiles];
    }

    private void setBitmap(Bitmap tilesBitmap) {
        bitmap = tilesBitmap;
        fullImageHeight = bitmap.getHeight();
        fullImageWidth = bitmap.getWidth();
        // Integer division drops a partial tile: a 450 pixel wide image with 100 pixel tiles gives
        // 4 columns.
        columns = fullImageWidth / tileWidth;
        Log.mustBeTrueWithMessage(columns > 0, "[" + this + "] Number of columns is zero");
        int rows = fullImageHeight / tileHeight;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String getKey() {
        return "tiles:" + identity;
    }

    /**
     * Uses the tile size, not the full image, so 160 by 90 tiles give about 1.78.
     */
    @Override
    public float getAspectRatio(Context context) {
        return tileWidth / (float) tileHeight;
    }

    @Override
    public boolean isLoaded() {
        return bitmap != null;
    }

    /**
     * Returns the held bitmap without calling createBitmap again. On OutOfMemoryError the failure
     * reason is recorded and null is returned; any other throwable from createBitmap reaches the
     * caller.
     */
    @Override
    public final Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
        if (getBitmap() != null) {
            return getBitmap();
        }

        Bitmap result = null;
        try {
            result = createBitmap(context, maxWidth, maxHeight);
            setBitmap(result);
            clearLoadFailure();
        } catch (OutOfMemoryError ex) {
            setLoadFailureReason(MediaLoadFailureReason.OUT_OF_MEMORY);
        }
        return result;
    }

    @Override
    public void release(Context context) {
        bitmap = null;
    }

    int getNumberOfTiles() {
        return numberOfTiles;
    }

    protected int getTileHeight() {
        return tileHeight;
    }

    FloatBuffer getTileBuffer(int tileIndex) {
        // An index out of range is clamped, so -2 maps to tile 0 and an index past the end maps to
        // the last tile.
        int clampedTileIndex = Range2F.clampInt(tileIndex, 0, tileBuffers.length - 1);
        FloatBuffer cachedTileBuffer = tileBuffers[clampedTileIndex];
        if (cachedTileBuffer != null) {
            return cachedTileBuffer;
        }

        int column = clampedTileIndex % columns;
        int row = clampedTileIndex / columns;

        // Example: 100 by 100 tiles in a 400 by 300 image give 4 columns, and index 5 is column 1,
        // row 1, so left is 0.25 and right is 0.5. Rows count down from the top of the image while
        // these coordinates run upward, hence the 1 minus: top is 1 - 200/300 ≈ 0.333 and bottom
        // is 1 - 100/300 ≈ 0.667.
        float left = tileWidth * column / (float) fullImageWidth;
        float right = tileWidth * (column + 1) / (float) fullImageWidth;
        float top = 1 - (tileHeight * (row + 1) / (float) fullImageHeight);
        float bottom = 1 - (tileHeight * row / (float) fullImageHeight);

        float[] tileTextureVertices = new float[]{
                right, top,
                left, top,
                right, bottom,
                left, bottom};

        // A direct buffer in native byte order, with four bytes per float, holding the four
        // corners as x, y pairs.
        FloatBuffer tileBuffer = ByteBuffer.allocateDirect(tileTextureVertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(tileTextureVertices);

        tileBuffers[clampedTileIndex] = tileBuffer;

        return tileBuffer;
    }

    protected int getTileWidth() {
        return tileWidth;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TilesBitmapProvider{");
        sb.append("fullImageWidth=").append(fullImageWidth);
        sb.append(", fullImageHeight=").append(fullImageHeight);
        sb.append(", tileWidth=").append(tileWidth);
        sb.append(", tileHeight=").append(tileHeight);
        sb.append(", columns=").append(columns);
        sb.append(", numberOfTiles=").append(numberOfTiles);
        sb.append(", identity='").append(identity).append('\'');
        sb.append('}');
        return sb.toString();
    }

    abstract Bitmap createBitmap(Context context, int maxWidth, int maxHeight);
}
