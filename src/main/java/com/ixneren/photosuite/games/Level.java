/*
 * Contract for a playable level: a string id and an integer priority.
 */
package com.ixneren.photosuite.games;

public interface Level {
  String getLevelId();
  int getPriority();
}
