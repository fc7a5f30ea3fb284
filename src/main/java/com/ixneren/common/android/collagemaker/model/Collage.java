/*
 * Holds the editable state of one collage: images placed in layout holes, free floating images,
 * the layout, the background, spacing factors, border settings, and sound, animation and title.
 * The layout is kept either as an id alone or as a Layout object plus its id. getLayoutId prefers
 * the object's id, and LayoutProvider resolves the object first. clone makes its own copies of the
 * layout, the background and each image.
 */
package com.ixneren.common.android.collagemaker.model;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.math.Range2F;

import java.util.ArrayList;
import java.util.List;

public class Collage implements Proguard.Keep{
	private List<Image> imagesInHoles = new ArrayList<Image>();
	private List<Image> floatingImages = new ArrayList<Image>();
	private String layoutId;
	private Layout layout;
	private Background background;
	private float marginFactor;
	private float areaShrinkFactor;
	private float roundCornerFactor;
	
	private boolean fromTemplate;
	
	/**
	 * The border width ratio defaults to 0.015, and its setter stores any value without bounds.
	 */
	private int borderColor = 0xffffffff;
	private float borderWidthRatio = 0.015f;
	private String soundId;
	private String animationId;
	private String title;
	
	public Collage() {
		// Without an id, the collage starts on layout "0".
		this("0");
	}
	

	public Collage(String layoutId) {
		// Every factor starts at 0. Later values pass through Range2F.clampFloat, with bounds 0
		// and 0.25 for area shrink and 0 and 1 for the other two.
		this.marginFactor = 0;
		this.areaShrinkFactor = 0;
		this.roundCornerFactor = 0;
		
		this.background = new Background();
		this.layoutId = layoutId;
	}

	public void addFloatingImage(Image image) {
		floatingImages.add(image);
	}
	
	public void addImageInHole(Image image) {
		imagesInHoles.add(image);
	}
	
	public void clearFloatingImages() {
		floatingImages.clear();
	}
	
	public void clearImagesInHoles() {
		imagesInHoles.clear();
	}
	
	public String getAnimationId() {
		return animationId;
	}

	public float getAreaShrinkFactor() {
		return areaShrinkFactor;
	}

	public Background getBackground() {
		return background;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public float getBorderWidthRatio() {
		return borderWidthRatio;
	}

	public List<Image> getFloatingImages() {
		// Returns the live list, so changes made through it alter this collage.
		return floatingImages;
	}

	public List<Image> getImagesInHoles() {
		return imagesInHoles;
	}

	public Layout getLayout() {
		return layout;
	}

	public String getLayoutId() {
		if (layout != null) {
			return layout.getId();
		}
		return layoutId;
	}
	
	public float getMarginFactor() {
		return marginFactor;
	}

	public float getRoundCornerFactor() {
		return roundCornerFactor;
	}


	public String getSoundId() {
		return soundId;
	}
	
	public String getTitle() {
		return title;
	}
	


	public boolean isFromTemplate() {
		return fromTemplate;
	}

	public void removeImageInHole(Image image) {
		// Removes only the first image equal to the argument, if there is one.
		imagesInHoles.remove(image);
	}
	
	public void setAnimationId(String animationId) {
		this.animationId = animationId;
	}
	
	public void setAreaShrinkFactor(float areaShrinkFactor) {
		this.areaShrinkFactor = Range2F.clampFloat(areaShrinkFactor, 0, 0.25f);
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderWidthRatio(float borderWidthRatio) {
		this.borderWidthRatio = borderWidthRatio;
	}

	public void setFromTemplate(boolean fromTemplate) {
		this.fromTemplate = fromTemplate;
	}
	
	public void setLayout(Layout layout) {
		this.layout = layout;
		// With a null argument the field is set to null and then getId throws
		// NullPointerException, which leaves the old layoutId in place.
		this.layoutId = layout.getId();
	}
	
	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
		// Drops any Layout object so that getLayoutId returns this id and not the object's.
		this.layout = null;	
	}
	
	public void setMarginFactor(float marginFactor) {
		this.marginFactor = Range2F.clampFloat(marginFactor, 0, 1f);
	}
	
	public void setRoundCornerFactor(float roundCornerFactor) {
		this.roundCornerFactor = Range2F.clampFloat(roundCornerFactor, 0, 1f);
	}
	
	public void setSoundId(String soundId) {
		this.soundId = soundId;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public Collage clone() {
		// The id comes through getLayoutId, so the id of a set Layout object is used.
		Collage collage = new Collage(getLayoutId());
		if (layout != null) {
			// The copy gets its own Layout from clone instead of sharing this one.
			collage.layout = layout.clone();
		}
		collage.background = background.clone();
		collage.borderColor = borderColor;
		collage.borderWidthRatio = borderWidthRatio;
		
		for (Image image : imagesInHoles) {
			collage.imagesInHoles.add(image.clone());
		}
		
		for (Image image : floatingImages) {
			collage.floatingImages.add(image.clone());
		}
		
		collage.marginFactor = marginFactor;
		collage.soundId = soundId;
		collage.animationId = animationId;
		collage.title = title;
		collage.fromTemplate = fromTemplate;
		collage.areaShrinkFactor = areaShrinkFactor;
		collage.roundCornerFactor = roundCornerFactor;
		
		return collage;
	}
}
