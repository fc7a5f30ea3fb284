/*
 * Declares an empty model class with no fields or methods.
 */
package com.ixneren.common.android.collagemaker.model;

public class Frame {
}
