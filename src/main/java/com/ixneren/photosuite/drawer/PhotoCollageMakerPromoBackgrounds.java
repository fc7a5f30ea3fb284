/*
 * Registers the "rect2" and "rrect2" background shapes, the second with a rounded path, that the
 * promo collages request by id.
 */
package com.ixneren.photosuite.drawer;

import com.ixneren.common.android.collagemaker.BackgroundShapeProvider;

class PhotoCollageMakerPromoBackgrounds extends BackgroundShapeProvider {
	public static final float rect2scale = 500f;

	static {
		register("rect2", 1, rect2scale);

		register("rrect2", 1, 480f).setPath(buildRoundedPath(0.09375f));
	}
}
