/*
 * The callbacks through which EditorView reaches its host: refresh requests, the secondary toolbar
 * containers, and the current document with its id.
 */
package com.ixneren.photosuite.editor;

import android.view.View;
import android.view.ViewGroup;

import com.ixneren.photosuite.editor.model.Document;

public interface EditorViewController {
  public void refresh();
  public ViewGroup getSecondaryToolbarContainer();
  public View getSecondaryToolbarAndShadowContainer();
  public Document getDocument();
  public String getDocumentId();
}
