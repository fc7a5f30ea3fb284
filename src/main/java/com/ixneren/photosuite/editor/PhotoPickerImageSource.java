/*
 * A plain value holder: the constructor fixes all four values and the getters only read them back,
 * with no checks on the ids or colour.
 */
package com.ixneren.photosuite.editor;

import com.ixneren.photopicker.PhotoPickerActivity;

/**
 * A photo source button: the picker tab it opens, its background color, icon and label.
 */
public class PhotoPickerImageSource {
  private final PhotoPickerActivity.IntentBuilder.TabName tabName;
  private final int color;
  /**
   * Android resource ids for the button's drawable and string, stored exactly as given.
   */
  private final int iconResId;
  private final int textResId;

  public PhotoPickerImageSource(PhotoPickerActivity.IntentBuilder.TabName tabName, int color, int iconResId, int textResId) {
    this.tabName = tabName;
    this.color = color;
    this.iconResId = iconResId;
    this.textResId = textResId;
  }

  public PhotoPickerActivity.IntentBuilder.TabName getTabName() {
    return tabName;
  }

  public int getColor() {
    return color;
  }

  public int getIconResId() {
    return iconResId;
  }

  public int getTextResId() {
    return textResId;
  }
}
