/*
 * Builds one large bitmap that holds every tile of an animation, drawing each tile with a
 * TileBitmapCreator. The key passed up is the creator's name. createBitmap calls setup on the
 * creator first and then draws each tile into a reusable one-tile scratch bitmap. It copies each
 * tile into a grid cell of the large bitmap, and calls release on the creator once all tiles are
 * drawn.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixneren.common.android.Log;
import com.ixneren.common.android.video.tiles.TileBitmapCreator;

public class DynamicTilesBitmapProvider extends TilesBitmapProvider {
	private TileBitmapCreator tileCreator;
	
	// size of the bitmap holding all tiles
	private int tilesHeight;
	private int tilesWidth;
	
	public DynamicTilesBitmapProvider(TileBitmapCreator tileCreator, int tilesWidth, int tilesHeight, int tileWidth, int tileHeight, int numberOfTiles) {
		super(tileCreator.getName(), tileWidth, tileHeight, numberOfTiles);
		
		this.tileCreator = tileCreator;
		
		// These checks read the constructor parameters, which hide the fields of the same name
		// until they are assigned below. Both sizes are limited to 2048 pixels.
		Log.mustBeTrueWithMessage(tilesHeight <= 2048, tilesHeight + " is too big as tiles height");
		Log.mustBeTrueWithMessage(tilesWidth <= 2048, tilesWidth + " is too big as tiles width");
		this.tilesHeight = tilesHeight;
		this.tilesWidth = tilesWidth;
	}
	
	@Override
	public Bitmap createBitmap(Context c, int width, int height) {
		// The scratch bitmap is one tile in size and is reused for every tile.
		Bitmap individualTileBitmap = Bitmap.createBitmap(getTileWidth(), getTileHeight(), tileCreator.getConfig());
		Canvas individualTileCanvas = new Canvas(individualTileBitmap);
		
		Bitmap bitmap = Bitmap.createBitmap(tilesWidth, tilesHeight, tileCreator.getConfig());
		Canvas canvas = new Canvas(bitmap);
		
		tileCreator.setup(c, getNumberOfTiles(), individualTileBitmap.getWidth(), individualTileBitmap.getHeight());
		
		// Tiles fill the grid row by row. Example: tilesWidth 1024 and tileWidth 256 give 4 tiles
		// per row, so tile 5 lands in row 1, column 1, at x 256 and y tileHeight.
		int tilesPerRow = tilesWidth / getTileWidth();
		
		int row = 0;
		int col = 0;
		for (int i = 0; i < getNumberOfTiles(); i++) {
			// Clears the scratch tile to transparent so that pixels from the previous tile do not
			// show through.
			individualTileBitmap.eraseColor(0);
			tileCreator.drawTile(c, individualTileCanvas, i, getNumberOfTiles());
			canvas.drawBitmap(individualTileBitmap, col * getTileWidth(), row * getTileHeight(), null);
			
			col++;
			if (col >= tilesPerRow) {
				col = 0;
				row++;
			}
		}
		
		tileCreator.release();
		
		return bitmap;
	}
}
