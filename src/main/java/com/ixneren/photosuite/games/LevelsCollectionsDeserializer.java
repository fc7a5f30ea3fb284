/*
 * Turns raw JSON text into a LevelsCollection for LevelsManager's loader thread.
 */
package com.ixneren.photosuite.games;

public interface LevelsCollectionsDeserializer {
  LevelsCollection deserialize(String jsonContent);
}
