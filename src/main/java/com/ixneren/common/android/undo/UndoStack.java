/*
 * Linear undo history: stateList holds every saved state and visibleState indexes the current one,
 * so the entries after it are redo steps. saveState drops those entries before it appends; undo
 * and redo only move the index and return the state it lands on. Every call that moves the index
 * or changes the list sets wasModified, which callers reset through setWasModified.
 */
package com.ixneren.common.android.undo;

import com.ixneren.common.Proguard;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UndoStack implements Proguard.Keep {
  private List<UndoState> stateList = new ArrayList<UndoState>();
  /**
   * -1 only when the list is empty; otherwise it lies in 0..size - 1.
   */
  private int visibleState = -1;
  /**
   * Marked transient, so serializers that honor the keyword skip it.
   */
  private transient boolean wasModified = false;


  /**
   * @return the removed states entries
   */
  public List<UndoState> clear() {
    wasModified = true;
    List<UndoState> removedStates = new LinkedList<UndoState>(stateList);
    stateList.clear();
    visibleState = -1;
    return removedStates;
  }

  public UndoState getFirstStateOfType(Class<?> type){
    for (int i = 0; i < stateList.size(); i++) {
      UndoState state = stateList.get(i);
      if (type.isInstance(state)) {
        return state;
      }
    }

    return null;
  }

  /**
   * Searches from the current state forward, so it can return the current state itself or a redo
   * entry.
   */
  public UndoState getNextStateOfType(Class<?> type){
    for (int i = Math.max(visibleState, 0); i < stateList.size(); i++) {
      UndoState state = stateList.get(i);
      if (type.isInstance(state)) {
        return state;
      }
    }

    return null;
  }

  /**
   * Includes the current state, and returns null on an empty stack because the loop never runs.
   */
  public UndoState getPreviousStateOfType(Class<?> type){
    for (int i = visibleState; i >= 0; i--) {
      UndoState state = stateList.get(i);
      if (type.isInstance(state)) {
        return state;
      }
    }

    return null;
  }


  public List<UndoState> getPreviousStatesOfType(Class<?> type){
    List<UndoState> states = new LinkedList<UndoState>();
    for (int i = visibleState; i >= 0; i--) {
      UndoState state = stateList.get(i);
      if (type.isInstance(state)) {
        states.add(state);
      }
    }

    return states;
  }


  public UndoState getState(int position) {
    return stateList.get(position);
  }

  public List<UndoState> getStates() {
    List<UndoState> l = new ArrayList<UndoState>();
    for (int i = 0 ; i <= visibleState ; i++) {
      l.add(stateList.get(i));
    }
    return l;
  }

  public int getVisibleState() {
    return visibleState;
  }

  public boolean hasRedo() {
    return visibleState < (stateList.size()-1);
  }

  /**
   * The first state cannot be undone, so undo never moves the index below 0.
   */
  public boolean hasUndo() {
    return visibleState > 0;
  }

  public boolean isEmpty() {
    return stateList.isEmpty();
  }

  public UndoState redo() {
    if (hasRedo()) {
      wasModified = true;
      return stateList.get(++visibleState);
    }

    return null;
  }

  /**
   * Example: [A, B] at index 1 becomes [A, C]. With only [A], nothing is undone and the result is
   * [A, C].
   */
  public void replaceLastState(UndoState state) {
    if (hasUndo()) {
      undo();
    }

    saveState(state);
  }

  /**
   * @return the removed states entries
   */
  public List<UndoState> saveState(UndoState state) {
    wasModified = true;
    List<UndoState> removedStates = new LinkedList<UndoState>();
    // Example: [A, B, C] at index 0 removes C and then B, and returns them in that order.
    while (stateList.size()>(visibleState+1)) {
      removedStates.add(stateList.remove(stateList.size()-1));
    }
    stateList.add(state);
    visibleState = stateList.size()-1;
    return removedStates;
  }

  public void setWasModified(boolean wasModified) {
    this.wasModified = wasModified;
  }

  public UndoState undo() {
    if (hasUndo()) {
      wasModified = true;
      return stateList.get(--visibleState);
    }
    return null;
  }

  public boolean wasModified() {
    return wasModified;
  }
  
}
