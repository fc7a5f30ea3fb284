/*
 * Empty abstract class with no members; renderer methods take instances as parameters.
 */
package com.ixneren.common.android.collagemaker;

public abstract class FrameProvider {
}
