package com.ixneren.photosuite.drawer;

import com.ixneren.common.android.collagemaker.LayoutProvider;
import com.ixneren.common.android.collagemaker.model.Hole;
import com.ixneren.common.android.collagemaker.model.Layout;

/**
 * Registers three layouts: an empty one with id "0", and the two used by the promo collage scenes,
 * with three and four rectangular holes. addCollageScene places one image in each hole.
 */
class PhotoCollageMakerPromoLayouts extends LayoutProvider {

	static {
		addLayout(new Layout("0", "", 0, false, new Hole[0]));

		addLayout(new Layout("rect_3_uub", "rect", 0, true, new Hole[] {
				Hole.newRectCenter(128, 128, 128, 128),
				Hole.newRectCenter(384, 128, 128, 128),
				Hole.newRectCenter(256, 384, 256, 128)
				}));

		addLayout(new Layout("rect_4_unevenv", "rect", 0, true, new Hole[] {
				Hole.newRectCenter(128, 160, 128, 160),
				Hole.newRectCenter(128, 416, 128, 96),
				Hole.newRectCenter(384, 96, 128, 96),
				Hole.newRectCenter(384, 352, 128, 160)
				}));

	}

}
