/*
 * Keeps a static registry of textures that every TextureProvider instance shares. addTexture
 * ignores an id that is already present, and only non-hidden textures go into the pool used for
 * random picks.
 */
package com.ixneren.common.android.collagemaker;

import android.content.Context;

import com.ixneren.common.android.collagemaker.model.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TextureProvider {

	private static Map<String, Texture> texturesById = new HashMap<String, Texture>();
	private static List<Texture> selectableTextures = new ArrayList<Texture>();

	public static void addTexture(Texture texture){
		String id = texture.getTextureId();
		if(texturesById.containsKey(id)){
			new StringBuilder().append("Texture already defined:").append(id);
			return;
		}
		texturesById.put(id, texture);
		if(!texture.isHidden()){
			selectableTextures.add(texture);
		}
	}

	public Texture getRandomTexture() {
		// Math.random() stays below 1, so the index stays inside the list. With no selectable
		// textures, get throws IndexOutOfBoundsException.
		final int texId = ((int) (Math.random() * selectableTextures.size()));
		return selectableTextures.get(texId);
	}

	public Texture getTexture(Context context, String textureId) {
		return texturesById.get(textureId);
	}
	
	public String getTextureKey(Context context, String textureId) {
		return null;
	}
}
