/*
 * Marker interface with no members; EditorView casts its context to it.
 */
package com.ixneren.photosuite.editor;

public interface EditorFragmentContainerActivity {
}
