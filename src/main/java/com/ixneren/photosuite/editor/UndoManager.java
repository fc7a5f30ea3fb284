/*
 * Holds an empty undo state type for a plugin's initial state, which also implements the Proguard
 * Keep marker.
 */
package com.ixneren.photosuite.editor;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.undo.UndoState;

public class UndoManager {

  public static class InitialPluginState implements UndoState, Proguard.Keep {
  }

}
