/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixneren.photosuite.editor;

public class ImageManager {

}
