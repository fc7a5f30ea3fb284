/*
 * Contract for drawing one animation frame into a tile canvas. getConfig picks the bitmap format,
 * setup prepares resources before drawing, release frees them afterwards, and Factory yields new
 * instances.
 */
package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public abstract class TileBitmapCreator {
	public abstract void drawTile(Context context, Canvas canvas, int frameNumber, int totalFrames);
	public abstract Bitmap.Config getConfig();
	
	/**
	 * The default name is the hex form of hashCode, which the shown subclasses replace with fixed
	 * names.
	 */
	public String getName() {
		return Integer.toHexString(hashCode());
	}
	
	/**
	 * Prepares the resources needed for drawing
	 */
	public void setup(Context context, int totalTiles, int tileWidth, int tileHeight) {
	}
	
	/**
	 * Releases the resources prepared in setup
	 */
	public void release() {
	}
	
	public static interface Factory {
		TileBitmapCreator create();
	}
}
