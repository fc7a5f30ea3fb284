/*
 * Masks a single heart that grows from nothing at the canvas center, using the shared path logic
 * in its base class.
 */
package com.ixneren.common.android.video.tiles;

import com.ixneren.common.android.GeneralPath;

/**
 * Creates a mask of a growing heart.
 *
 */
public class HeartMaskCreator extends BasePathMaskCreator {

	public static final class Factory implements TileBitmapCreator.Factory {

		@Override
		public TileBitmapCreator create() {
			return new HeartMaskCreator();
		}

	}

	/**
	 * Path data spans about -0.5..0.5 around the origin. It is public so HeartOverlayCreator draws
	 * the same shape.
	 */
	public static final GeneralPath heartPath = GeneralPath.parse("M 0 -.34C.07 -.5 .5 -.5 .5 -.19C.5 .06 0 .4 0 .46C0 .4 -.5 .06 -.5 -.19C-.5 -.5 -.07 -.5 0 -.34 Z");

	private HeartMaskCreator() {
		// With scale 0 to 2, the last heart is about twice the longer canvas side wide, so it
		// covers the tile.
		super(heartPath, 0, 2);
	}

	@Override
	public String getName() {
		return "heart";
	}
	
}
