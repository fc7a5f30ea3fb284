package com.ixneren.photosuite.games;

import java.util.List;

/**
 * An object representing a collection of levels.
 */
public interface LevelsCollection {
  List<? extends Level> getLevels();

  /**
   * This should agree with getLevels(), because LevelsManager uses both to check and count ids.
   */
  boolean containsLevelId(String levelId);
}
