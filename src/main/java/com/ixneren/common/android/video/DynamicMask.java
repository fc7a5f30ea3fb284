/*
 * Animates a mask by stepping through a sequence of tiles over a fixed duration, with each tile
 * shown for an equal share of that time. A caller makes a DynamicMaskRenderingInfo once with
 * createRenderingInfo. It then calls updateRenderingInfo with each time, which stores the buffer
 * of the matching tile into that info object.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.android.Log;

import java.nio.FloatBuffer;

public class DynamicMask {
	private int durationMs;
	private TilesBitmapProvider tiles;
	private float frameDurationMs;

	public DynamicMask(int durationMs, TilesBitmapProvider tiles) {
		this.durationMs = durationMs;
		this.tiles = tiles;
		
		// Example: a 2000 ms mask with 40 tiles shows each tile for 50 ms.
		frameDurationMs = ((float)durationMs) / tiles.getNumberOfTiles();
	}
	
	public int getDurationMs() {
		return durationMs;
	}

	public TilesBitmapProvider getTiles() {
		return tiles;
	}
	
	public DynamicMaskRenderingInfo createRenderingInfo() {
		return new DynamicMaskRenderingInfo(tiles);
	}

	public void updateRenderingInfo(DynamicMaskRenderingInfo renderingInfo, int timeMs) {
		// Example: with 50 ms per frame, timeMs 125 gives 2.5, truncated to tile 2. A time at or
		// past the full duration gives an index equal to the tile count and takes the else branch.
		int tileIndex = (int) (timeMs / frameDurationMs);
		if (tileIndex < tiles.getNumberOfTiles()) {
			renderingInfo.setBuffer(tiles.getTileBuffer(tileIndex));
		} else {
			Log.assertFailed("Should never get here. timeMs = " + timeMs + " but total duration of mask = " + durationMs);
		}
	}
	
	/**
	 * Carries the tiles provider plus the buffer of the current tile. The buffer stays null until
	 * the first update.
	 */
	public static class DynamicMaskRenderingInfo {
		BitmapProvider provider;
		FloatBuffer buffer;
		
		public DynamicMaskRenderingInfo(BitmapProvider provider) {
			this.provider = provider;
		}
		
		public BitmapProvider getProvider() {
			return provider;
		}
		
		public FloatBuffer getBuffer() {
			return buffer;
		}
		
		public void setBuffer(FloatBuffer buffer) {
			this.buffer = buffer;
		}
	}
}
