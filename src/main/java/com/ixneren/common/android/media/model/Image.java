/*
 * Holds the placement, look and video settings of one image item: centre, width and rotation as
 * floats, plus optional border, corner, colour, crop, filter and tags that stay null until set.
 * Position and size setters pass input through sanitizeFloat, so infinities and NaN become fixed
 * defaults, and setRotate folds angles into (-180, 180]. The movedManually flag is raised by the
 * centre and mirror setters, overwritten by setRotate and left alone by autoRepositionImage;
 * wasMovedManually combines it with the manual-width flag and the presence of a crop. clone,
 * equals and hashCode each cover every field.
 */
package com.ixneren.common.android.media.model;

import android.graphics.PointF;

import com.ixneren.common.Proguard;
import com.ixneren.common.math.Range2F;

import java.util.HashSet;
import java.util.Set;

/**
 * An image placed at a given location on the image.
 */
public class Image implements Proguard.Keep {

	/* 
	 * Image types.
	 */
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_STICKER = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_ANIMATED_STICKER = 4;

	/**
	 * Holds one of the TYPE_ constants; nothing in this class checks the value.
	 */
	private int type;
	private String filePath;
	/**
	 * Starts as an empty string rather than null, so the getter returns non-null until
	 * setExtraProperties(null) is called.
	 */
	private String extraProperties = "";
	private String contentItemId;
	
	
	/**
	 * The full constructor and the setters replace a non-finite centre with 0.5.
	 */
	private float centerXRatio;
	private float centerYRatio;
	/**
	 * Kept apart from rotate: it is only sanitized (non-finite becomes 0) and is not folded into a
	 * range.
	 */
	private float naturalRotate;
	/**
	 * setRotate keeps this in (-180, 180], but the constructors store it without folding, e.g. new
	 * Image(..., 270f, ...) keeps 270.
	 */
	private float rotate;
	private float widthRatio;
	/**
	 * Counts towards wasMovedManually, so a manual width marks the image as moved even if
	 * movedManually is false.
	 */
	private boolean isWidthRatioManual;
	/**
	 * Non-finite input to setScaleYRatio falls back to 1.0, the same as this default.
	 */
	private float scaleYRatio = 1.0f;
	private boolean isMirrored;
	/**
	 * These nullable fields mean "unset" when null; the matching has* methods test exactly that.
	 */
	private Float borderWidthRatio = null;
	private Float roundCornerFactor = null;
	private Integer borderColor = null;
	/**
	 * The default of 5 only survives the no-argument constructor, since both other constructors
	 * take a layer.
	 */
	private int layer = 5;
	private Crop crop = null;
	private String filterId = null;
	private String filteredPath = null;
	/**
	 * Stays null until addTag or setTags is called; hasTag treats null as having no tags.
	 */
	private Set<String> tags = null;
	
	// for TYPE_VIDEO
	private int videoOffsetMs = 0;
	private float videoSpeedFactor = 1.0f;
	private float videoVolume = 0.8f;
	
	/**
	 * Shared by reference in clone, not copied.
	 */
	private ImageAreaOfInterest prominentFace;
	
	/**
	 * Indicates if the image was moved from its auto position.
	 */
	private boolean movedManually = false; 
	
	/**
	 * Leaves the float fields at 0 except scaleYRatio (1.0), videoSpeedFactor (1.0) and
	 * videoVolume (0.8).
	 */
	public Image() {
		super();
	}

	/**
	 * Each float is sanitized with its own fallback: a NaN centre becomes 0.5, an infinite width
	 * 0.6 and an infinite rotation 0. movedManually starts false.
	 */
	public Image(int type, String filePath, String contentItemId, float centerXRatio, float centerYRatio, float widthRatio, boolean widthRatioManual, float rotation, int layer) {
		super();
		this.type = type;
		this.filePath = filePath;
		this.contentItemId = contentItemId;
		this.centerXRatio = sanitizeFloat(centerXRatio, 0.5f);
		this.centerYRatio = sanitizeFloat(centerYRatio, 0.5f);
		this.widthRatio = sanitizeFloat(widthRatio, 0.6f);
		this.isWidthRatioManual = widthRatioManual;
		this.rotate = sanitizeFloat(rotation, 0.0f);
		this.layer = layer;
	}
	
	/**
	 * Places the image at a random spot: Math.random() yields a value in [0, 1) that is remapped
	 * per field. isWidthRatioManual and movedManually stay false and naturalRotate stays 0.
	 */
	public Image(int type, String filePath, String contentItemId, int layer) {
		super();
		this.type = type;
		this.filePath = filePath;
		this.contentItemId = contentItemId;
		centerXRatio = Range2F.remap(0.0f, 1.0f, (float)Math.random(), 0.2f, 0.8f);//in [0.2, 0.8]
		centerYRatio = Range2F.remap(0.0f, 1.0f, (float)Math.random(), 0.2f, 0.8f);//in [0.2, 0.8]
		widthRatio = Range2F.remap(0.0f, 1.0f, (float)Math.random(), 0.2f, 0.5f);//in [0.2, 0.5]
		rotate = Range2F.remap(0.0f, 1.0f, (float)Math.random(), -45, 45);//in [-45, 45]
		this.layer = layer;
	}
	
	public Integer getBorderColor() {
		return borderColor;
	}
	
	public Float getBorderWidthRatio() {
		return borderWidthRatio;
	}

	public float getCenterXRatio() {
		return centerXRatio;
	}

	public float getCenterYRatio() {
		return centerYRatio;
	}

	public String getContentItemId() {
		return contentItemId;
	}

	public Crop getCrop() {
		return crop;
	}
	
	/**
	 * Returns the effective path of the image, including any applied modifications.
	 */
	public String getEffectivePath() {
		// Prefers the filtered file once setFilteredPath has given one; otherwise the original
		// path.
		return filteredPath == null ? filePath : filteredPath;
	}
	
	public String getExtraProperties() {
		return extraProperties;
	}
	
	public String getFilterId() {
		return filterId;
	}

	public String getFilteredPath() {
		return filteredPath;
	}

	public int getLayer() {
		return layer;
	}
	
	public float getNaturalRotate() {
		return naturalRotate;
	}
	
	public String getPath() {
		return this.filePath;
	}
	
	public ImageAreaOfInterest getProminentFace() {
		return prominentFace;
	}

	public float getRotate() {
		return rotate;
	}

	public Float getRoundCornerFactor() {
		return roundCornerFactor;
	}
	
	public float getScaleYRatio() {
		return scaleYRatio;
	}

	public Set<String> getTags() {
		return tags;
	}

	public int getType() {
		return type;
	}
	
	public int getVideoOffsetMs() {
		return videoOffsetMs;
	}

	public float getVideoSpeedFactor() {
		return videoSpeedFactor;
	}

	public float getVideoVolume() {
		return videoVolume;
	}

	public float getWidthRatio() {
		return widthRatio;
	}

	public boolean hasBorderColor() {
		return borderColor != null;
	}
	
	public boolean hasBorderWidthRatio() {
		return borderWidthRatio != null;
	}
	
	public boolean hasCrop() {
		return crop != null;
	}
	
	public boolean hasRoundCornerFactor() {
		return roundCornerFactor != null;
	}
	
	public boolean hasTag(String tag) {
		// Returns false for a null tag or when no tag set exists yet, instead of throwing.
		return tags != null && tag != null && tags.contains(tag);
	}
	
	public boolean isMirrored() {
		return isMirrored;
	}
	
	public boolean isWidthRatioManual() {
		return isWidthRatioManual;
	}
	
	public void autoRepositionImage(PointF centerRatio) {
		// Unlike setCenterXRatio and setCenterYRatio, this leaves movedManually as it is, so an
		// automatic placement does not count as a manual move.
		this.centerXRatio = sanitizeFloat(centerRatio.x, 0.5f);
		this.centerYRatio = sanitizeFloat(centerRatio.y, 0.5f);
	}
	
	public void addTag(String tag) {
		// Creates the set on first use, so an image without tags keeps tags null.
		if (tags == null) {
			tags = new HashSet<String>();
		}
		tags.add(tag);
	}

	public void setBorderColor(Integer borderColor) {
		this.borderColor = borderColor;
	}
	
	public void setBorderWidthRatio(Float borderWidthRatio) {
		this.borderWidthRatio = borderWidthRatio;
	}
	
	public void setCenterXRatio(float centerXRatio) {
		this.centerXRatio = sanitizeFloat(centerXRatio, 0.5f);
		// Any manual centre change marks the image as moved; the flag is never cleared here.
		movedManually = true;
	}

	public void setCenterYRatio(float centerYRatio) {
		this.centerYRatio = sanitizeFloat(centerYRatio, 0.5f);
		movedManually = true;
	}

	public void setContentItemId(String contentItemId) {
		this.contentItemId = contentItemId;
	}

	public void setCrop(Crop crop) {
		this.crop = crop;
	}
	
	public void setExtraProperties(String extraProperties) {
		this.extraProperties = extraProperties;
	}
	
	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public void setFilteredPath(String filteredPath) {
		this.filteredPath = filteredPath;
	}

	public void setMirrored(boolean isMirrored) {
		this.isMirrored = isMirrored;
		// Mirroring counts as a manual change even though the position is unchanged.
		movedManually = true;
	}
	
	public void setNaturalRotate(float naturalRotate) {
		this.naturalRotate = sanitizeFloat(naturalRotate, 0.0f);
	}
	
	public void setPath(String filePath) {
		this.filePath = filePath;
	}
	
	public void setProminentFace(ImageAreaOfInterest prominentFace) {
		this.prominentFace = prominentFace;
	}

	public void setRotate(float rotate) {
		// Passes false, so a plain rotation clears any earlier movedManually flag.
		setRotate(rotate, false);
	}
	
	public void setRotate(float rotate, boolean movedManually) {
		// The remainder keeps the sign of its input, so both ends need folding: 370 becomes 10,
		// 190 becomes -170, -180 becomes 180 and -190 becomes 170; 540 gives 180, which stays.
		this.rotate = sanitizeFloat(rotate, 0.0f) % 360;
		if (this.rotate > 180) {
			this.rotate -= 360;
		} else if (this.rotate <= -180) {
			this.rotate += 360;
		}
		// Overwrites the flag rather than combining it with the old value.
		this.movedManually = movedManually;
	}

	public void setRoundCornerFactor(Float roundCornerFactor) {
		this.roundCornerFactor = roundCornerFactor;
	}
	
	public void setScaleYRatio(float scaleYRatio) {
		this.scaleYRatio = sanitizeFloat(scaleYRatio, 1.0f);
	}

	public void setTags(Set<String> tags) {
		// Stores the given set itself, so later changes the caller makes to it show up here.
		this.tags = tags;
	}

	public void setVideoOffsetMs(int videoOffsetMs) {
		this.videoOffsetMs = videoOffsetMs;
	}

	public void setVideoSpeedFactor(float videoSpeedFactor) {
		this.videoSpeedFactor = videoSpeedFactor;
	}

	public void setVideoVolume(float videoVolume) {
		this.videoVolume = videoVolume;
	}

	public void setWidthRatio(float widthRatio, boolean widthRatioManual) {
		// Falls back to 0.5 on non-finite input, while the full constructor falls back to 0.6.
		this.widthRatio = sanitizeFloat(widthRatio, 0.5f);
		this.isWidthRatioManual = widthRatioManual;
	}

	public boolean wasMovedManually() {
		// True if any of three signals holds: an explicit move, a manual width, or a crop.
		return movedManually || isWidthRatioManual() || hasCrop();
	}
	
	/**
	 * Returns a clone of the image; crop and tags are copied.
	 */
	@Override
	public Image clone() {
		// Goes through the full constructor, which sanitizes the already-finite values again; the
		// remaining fields are copied one by one below.
		Image clone = new Image(type, filePath, contentItemId, centerXRatio, centerYRatio, widthRatio, isWidthRatioManual, rotate, layer);
		clone.isMirrored = isMirrored;
		clone.borderWidthRatio = borderWidthRatio;
		clone.roundCornerFactor = roundCornerFactor;
		clone.borderColor = borderColor;
		clone.extraProperties = extraProperties;
		if (crop != null) {
			// Crop is cloned and tags go into a new HashSet, so editing them on the clone leaves
			// this image untouched.
			clone.crop = crop.clone();
		}
		clone.filterId = filterId;
		clone.filteredPath = filteredPath;
		clone.naturalRotate = naturalRotate;
		if (tags != null) {
			clone.tags = new HashSet<String>(tags);
		}
		clone.prominentFace = prominentFace;
		clone.scaleYRatio = scaleYRatio;
		clone.movedManually = movedManually;
		clone.videoOffsetMs = videoOffsetMs;
		clone.videoSpeedFactor = videoSpeedFactor;
		clone.videoVolume = videoVolume;
		return clone;
	}
	
	/*
	 * Replaces infinite and NaN values with the given default.
	 */
	private static final float sanitizeFloat(float f, float defaultValue) {
		// Covers positive and negative infinity alike.
		if (Float.isInfinite(f)) return defaultValue;
		if (Float.isNaN(f)) return defaultValue;
		return f;
	}
	
	@Override
	public boolean equals(Object other) {
		if (this ==  other) {
			return true;
		}
		// Uses getClass rather than instanceof, so a subclass instance never equals an Image.
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		
		Image that = (Image)other;
		if (type != that.type) {
			return false;
		}
		// Float.compare treats NaN as equal to NaN and tells 0.0f from -0.0f, unlike ==.
		if (Float.compare(that.centerXRatio, centerXRatio) != 0) {
			return false;
		}
		if (Float.compare(that.centerYRatio, centerYRatio) != 0) {
			return false;
		}
		if (Float.compare(that.naturalRotate, naturalRotate) != 0) {
			return false;
		}
		if (Float.compare(that.rotate, rotate) != 0) {
			return false;
		}
		if (Float.compare(that.widthRatio, widthRatio) != 0) {
			return false;
		}
		if (isWidthRatioManual != that.isWidthRatioManual) {
			return false;
		}
		if (Float.compare(that.scaleYRatio, scaleYRatio) != 0) {
			return false;
		}
		if (isMirrored != that.isMirrored) {
			return false;
		}
		if (layer != that.layer) {
			return false;
		}
		if (videoOffsetMs != that.videoOffsetMs) {
			return false;
		}
		if (Float.compare(that.videoSpeedFactor, videoSpeedFactor) != 0) {
			return false;
		}
		if (Float.compare(that.videoVolume, videoVolume) != 0) {
			return false;
		}
		if (movedManually != that.movedManually) {
			return false;
		}
		if (filePath != null ? !filePath.equals(that.filePath) : that.filePath != null) {
			return false;
		}
		if (contentItemId != null ? !contentItemId.equals(that.contentItemId) : that.contentItemId != null) {
			return false;
		}
		if (extraProperties != null ? !extraProperties.equals(that.extraProperties) : that.extraProperties != null) {
			return false;
		}
		if (borderWidthRatio != null ? !borderWidthRatio.equals(that.borderWidthRatio) : that.borderWidthRatio != null) {
			return false;
		}
		if (roundCornerFactor != null ? !roundCornerFactor.equals(that.roundCornerFactor) : that.roundCornerFactor != null) {
			return false;
		}
		if (borderColor != null ? !borderColor.equals(that.borderColor) : that.borderColor != null) {
			return false;
		}
		if (crop != null ? !crop.equals(that.crop) : that.crop != null) {
			return false;
		}
		if (filterId != null ? !filterId.equals(that.filterId) : that.filterId != null) {
			return false;
		}
		if (filteredPath != null ? !filteredPath.equals(that.filteredPath) : that.filteredPath != null) {
			return false;
		}
		if (tags != null ? !tags.equals(that.tags) : that.tags != null) {
			return false;
		}
		return !(prominentFace != null ? !prominentFace.equals(that.prominentFace) : that.prominentFace != null);

	}
	
	@Override
	public int hashCode() {
		// Mixes each field in with the usual 31 multiplier, in a fixed order, over the same fields
		// equals compares.
		int result = type;
		result = 31 * result + (filePath != null ? filePath.hashCode() : 0);
		result = 31 * result + (contentItemId != null ? contentItemId.hashCode() : 0);
		result = 31 * result + (extraProperties != null ? extraProperties.hashCode() : 0);
		// Both 0.0f and -0.0f compare equal to +0.0f here and contribute 0; other values
		// contribute their bit pattern.
		result = 31 * result + (centerXRatio != +0.0f ? Float.floatToIntBits(centerXRatio) : 0);
		result = 31 * result + (centerYRatio != +0.0f ? Float.floatToIntBits(centerYRatio) : 0);
		result = 31 * result + (naturalRotate != +0.0f ? Float.floatToIntBits(naturalRotate) : 0);
		result = 31 * result + (rotate != +0.0f ? Float.floatToIntBits(rotate) : 0);
		result = 31 * result + (widthRatio != +0.0f ? Float.floatToIntBits(widthRatio) : 0);
		result = 31 * result + (isWidthRatioManual ? 1 : 0);
		result = 31 * result + (scaleYRatio != +0.0f ? Float.floatToIntBits(scaleYRatio) : 0);
		result = 31 * result + (isMirrored ? 1 : 0);
		result = 31 * result + (borderWidthRatio != null ? borderWidthRatio.hashCode() : 0);
		result = 31 * result + (roundCornerFactor != null ? roundCornerFactor.hashCode() : 0);
		result = 31 * result + (borderColor != null ? borderColor.hashCode() : 0);
		result = 31 * result + layer;
		result = 31 * result + (crop != null ? crop.hashCode() : 0);
		result = 31 * result + (filterId != null ? filterId.hashCode() : 0);
		result = 31 * result + (filteredPath != null ? filteredPath.hashCode() : 0);
		result = 31 * result + (tags != null ? tags.hashCode() : 0);
		result = 31 * result + videoOffsetMs;
		result = 31 * result + (videoSpeedFactor != +0.0f ? Float.floatToIntBits(videoSpeedFactor) : 0);
		result = 31 * result + (videoVolume != +0.0f ? Float.floatToIntBits(videoVolume) : 0);
		result = 31 * result + (prominentFace != null ? prominentFace.hashCode() : 0);
		result = 31 * result + (movedManually ? 1 : 0);
		return result;
	}
}
