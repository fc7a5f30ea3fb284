package com.ixneren.photosuite.drawer;

import com.ixneren.common.android.collagemaker.TextureProvider;
import com.ixneren.common.android.collagemaker.model.Texture;
import com.ixneren.photosuite.lib.R;

/**
 * Registers the "denim" and "hearts2" textures, each backed by a drawable, that the promo collage
 * scenes request by id.
 */
class PhotoCollageMakerPromoTextures extends TextureProvider {

	static {
		addTexture(new Texture("denim", R.drawable.promo_texture_denim, 0));
		addTexture(new Texture("hearts2", R.drawable.promo_texture_hearts, 0.25f));
	}

}
