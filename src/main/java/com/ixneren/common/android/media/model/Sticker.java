/*
 * Describes one sticker asset: id, location, natural width, layer, hidden flag and a colorize mode
 * looked up by string key through the nested ColorizeMode enum. The full constructor resolves the
 * key, logs an unknown key through the handled-exception logger and falls back to
 * WIDE_COLOR_RANGE, so it never leaves the mode null. Equality and hashing use the id alone.
 */
package com.ixneren.common.android.media.model;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.math.MathF;

import java.util.HashMap;
import java.util.Map;

/**
 * A sticker that could be applied to an image
 */
public class Sticker{

	public enum ColorizeMode {
		WIDE_COLOR_RANGE("WIDE_COLOR_RANGE"), 
		
		KEEP_COLOR_VARY_BRIGHTNESS("KEEP_COLOR_VARY_BRIGHTNESS"), 
		
		PAINT_REPAINT("PAINT_REPAINT"), 
		
		PAINT_TINT("PAINT_TINT");
		
		/**
		 * Sized to the number of constants and filled once when the enum class initializes.
		 */
		private static Map<String, ColorizeMode> modesByKey =  new HashMap<String, ColorizeMode>(values().length);
		static {
			// A static block runs after all constants are built; enum constructors may not touch
			// this static map, so it is filled here. Each key matches its constant's name.
			for (ColorizeMode colorizeMode : values()) {
				modesByKey.put(colorizeMode.key, colorizeMode);
			}
		}
		
		private String key;
		
		ColorizeMode(String key) {
			this.key = key;
		}
		
		public static ColorizeMode fromKey(String key) {
			// Returns null for an unknown or null key; the lookup is case-sensitive.
			return modesByKey.get(key);
		}
		
	};

	/**
	 * Only read by toString.
	 */
	private int classVersion = 2;
	
	private String id;
	
	private AssetUri uri;

	/**
	 * Default for the no-argument constructor; the full constructor replaces it.
	 */
	private float naturalWidth = 0.3f;

	private int layer = 5;
	
	private boolean hidden = false;
	
	private ColorizeMode colorizeMode;

	public Sticker() {
	}

	protected void setColorizeMode(ColorizeMode colorizeMode) {
		this.colorizeMode = colorizeMode;
	}
	
	public String getId() {
		return id;
	}

	public int getLayer() {
		return layer;
	}

	public AssetUri getUri() {
		return uri;
	}

	protected void setNaturalWidth(float naturalWidth) {
		this.naturalWidth = naturalWidth;
	}

	public float getNaturalWidth() {
		// Passes the stored width through MathF.maxFloat with 0.1, while toString prints the raw
		// stored value.
		return MathF.maxFloat(naturalWidth, 0.1f);
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// Compares ids only, so two stickers with the same id but different uri or layer are
		// equal.
		return ((Sticker) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, matching equals.
		return id.hashCode();
	}

	@Override
	public String toString() {
		// colorizeMode prints as "null" when unset. The no-argument constructor leaves
		// it null.
		return String.format("Sticker [classVersion=%s, id=%s, uri=%s, naturalWidth=%s, layer=%s, hidden=%b, monochrome=%s]", classVersion, id, uri,
				naturalWidth, layer, hidden, colorizeMode);
	}

	public Sticker(String id, AssetUri uri, float naturalWidth, int layer, boolean hidden, String colorizeMode) {
		super();
		this.id = id;
		this.uri = uri;
		this.naturalWidth = naturalWidth;
		this.layer = layer;
		this.hidden = hidden;
		// Example: "PAINT_TINT" resolves to PAINT_TINT, while "paint_tint" finds no key, is logged
		// and becomes WIDE_COLOR_RANGE.
		if (colorizeMode != null) {
			this.colorizeMode = ColorizeMode.fromKey(colorizeMode);
			
			if (this.colorizeMode == null) {
				HandledExceptionLoggerFactory.getLogger().logException(new IllegalArgumentException("No such colorize mode ["+colorizeMode+"]"));
				this.colorizeMode = ColorizeMode.WIDE_COLOR_RANGE;
			}

		} else {
			this.colorizeMode = ColorizeMode.WIDE_COLOR_RANGE;
		}
	}
}
