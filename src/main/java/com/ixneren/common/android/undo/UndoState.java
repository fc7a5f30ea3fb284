package com.ixneren.common.android.undo;

/**
 * Marker interface for states kept in an {@link UndoStack}.
 */
public interface UndoState {

}
