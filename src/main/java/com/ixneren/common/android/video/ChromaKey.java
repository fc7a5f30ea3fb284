/*
 * Declares an empty public class with no fields and no methods.
 */
package com.ixneren.common.android.video;

public class ChromaKey {
}
