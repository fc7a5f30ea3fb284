/*
 * Describes one catalog item: its id, a type string from the catalog, asset and icon URIs, owning
 * pack id, attributes and a hidden flag. The nested Type enum maps catalog type strings such as
 * "stickers" to constants. getType converts the stored string on every call, falling back to
 * UNKNOWN and logging when the string is missing or unrecognised.
 */
package com.ixneren.content.catalog;

import com.ixneren.common.MultiTypeMap;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.FacepartSticker;
import com.ixneren.common.android.media.model.Sticker;

import java.util.HashMap;
import java.util.Map;

public class ContentItem {

	public static enum Type {
		STICKER("stickers"), ANIMATED_STICKER("animated_stickers"), FACE_PART("faceparts"), SOUND("sounds"), FRAME("frames"), FONT(
				"fonts"), TEXTURE("textures"), PHOTO("photos"), VIDEO("videos"), 
				
		UNKNOWN("UNKNOWN");

		/**
		 * The static block runs after all constants exist, so every constant, UNKNOWN included, is
		 * registered under its value.
		 */
		private static Map<String, Type> typesByValue = new HashMap<String, Type>(values().length);

		static {
			for (Type type : values()) {
				typesByValue.put(type.value, type);
			}
		}

		private String value;

		private Type(String value) {
			this.value = value;
		}

		public static Type fromValue(String value) {
			// Lookup is exact and case-sensitive; an unrecognised value returns null rather than
			// UNKNOWN.
			return typesByValue.get(value);
		}

		public String getValue() {
			return value;
		}
	};

	public static Type getStickerType(Sticker sticker) {
		// FacepartSticker is tested first, so a sticker of both kinds maps to FACE_PART; null or
		// any other sticker maps to STICKER.
		if (sticker instanceof FacepartSticker) {
			return Type.FACE_PART;
		}

		if (sticker instanceof AnimatedSticker) {
			return Type.ANIMATED_STICKER;
		}

		return Type.STICKER;
	}

	private String id;

	/**
	 * Kept as the raw catalog string so that any value can be stored; it is converted to Type only
	 * in getType.
	 */
	private String type;

	private AssetUri assetUri;

	private AssetUri iconUri;

	private String description;

	private String contentPackId;

	private MultiTypeMap attributes;

	private boolean hidden = false;

	private String[] linkedPacks;

	public ContentItem() {
	}

	/**
	 * @return the assetUri
	 */
	public AssetUri getAssetUri() {
		return assetUri;
	}

	/**
	 * @return the attributes
	 */
	public MultiTypeMap getAttributes() {
		// Created lazily so callers never receive null; the new empty map is kept, so writes to it
		// persist.
		if (attributes == null) {
			attributes = new MultiTypeMap();
		}
		return attributes;
	}

	/**
	 * @return the content pack id
	 */
	public String getContentPackId() {
		return contentPackId;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the iconUri
	 */
	public AssetUri getIconUri() {
		return iconUri;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	public String[] getLinkedPacks() {
		return linkedPacks;
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		Type t = Type.UNKNOWN;
		if (type != null) {
			t = Type.fromValue(this.type);
			if (t == null) {
				// Each call with a bad value logs again, because the converted result is not
				// stored.
				HandledExceptionLoggerFactory.getLogger().logException(new IllegalArgumentException("Bad type [" + type + "] for content item " + id));
				t = Type.UNKNOWN;
			}
		} else {
			HandledExceptionLoggerFactory.getLogger().logException(new IllegalArgumentException("No type for content item " + id));
		}
		return t;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setContentPackId(String contentPackId) {
		this.contentPackId = contentPackId;
	}

	@Override
	public String toString() {
		return String.format(
				"ContentItem [id=%s, type=%s, assetUri=%s, iconUri=%s, description=%s, contentPackId=%s, attributes=%s, hidden=%b]", id, type,
				assetUri, iconUri, description, contentPackId, attributes, hidden);
	}

	public ContentItem(String id, Type type, AssetUri assetUri, AssetUri iconUri, String contentPackId, MultiTypeMap attributes) {
		this(id, type, assetUri, iconUri, contentPackId, attributes, false);
	}

	public ContentItem(String id, Type type, AssetUri assetUri, AssetUri iconUri, String contentPackId, MultiTypeMap attributes, boolean isHidden) {
		super();
		this.id = id;
		// A null type throws NullPointerException here.
		this.type = type.getValue();
		this.assetUri = assetUri;
		this.iconUri = iconUri;
		this.attributes = attributes;
		this.contentPackId = contentPackId;
		this.hidden = isHidden;
	}

}
