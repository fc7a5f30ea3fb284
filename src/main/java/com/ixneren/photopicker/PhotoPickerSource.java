/*
 * Origin of a picker item; ImagesFragment chooses zoom and thumbnail loading by it.
 */
package com.ixneren.photopicker;

public enum PhotoPickerSource {
  GALLERY,
  FACES,
  VIDEOS,
  FACEBOOK,
  IMAGE_SEARCH,
  INSTAGRAM,
  UNKNOWN,
  IXNEREN
}
