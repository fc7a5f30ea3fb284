/*
 * Registers seven named textures with the inherited TextureProvider from a static initializer.
 * Each texture has a drawable resource and a float value.
 */
package com.ixneren.slideshow.collagemaker;

import com.ixneren.common.android.collagemaker.TextureProvider;
import com.ixneren.common.android.collagemaker.model.Texture;
import com.ixneren.slideshow.lib.R;

/**
 * R comes from com.ixneren.slideshow.lib, so every drawable named here must be defined in that
 * package's resources.
 */
public class Textures extends TextureProvider {
	static {
		// Only "denim" uses 0f; every other texture uses 0.2f or 0.25f.
		addTexture(new Texture("denim", R.drawable.texture_denim, 0f));
		addTexture(new Texture("hearts2", R.drawable.texture_hearts2, 0.25f));
		addTexture(new Texture("tree3", R.drawable.texture_tree3, 0.25f));
		addTexture(new Texture("japanese3", R.drawable.texture_japanese3, 0.25f));
		addTexture(new Texture("psycho2", R.drawable.texture_psycho2, .2f));
		addTexture(new Texture("leaves1", R.drawable.texture_leaves1, .2f));
		addTexture(new Texture("girly5", R.drawable.texture_girly5, 0.25f));
	}
	
}
