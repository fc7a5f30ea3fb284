/*
 * Gson target that holds the list of diff games and exposes it as a LevelsCollection.
 */
package com.ixneren.photosuite.games.diffgame;

import com.ixneren.common.Proguard;
import com.ixneren.photosuite.games.Level;
import com.ixneren.photosuite.games.LevelsCollection;

import java.util.ArrayList;
import java.util.List;

public class DiffGames implements LevelsCollection, Proguard.Keep {
  private List<DiffGame> diffGames;
  
  public DiffGames() {
    this.diffGames = new ArrayList<DiffGame>();
  }

  @Override
  public boolean containsLevelId(String levelId) {
    // Linear scan that stops at the first matching id. An empty list gives false.
    for (DiffGame diffGame : diffGames) {
      if (diffGame.getLevelId().equals(levelId)) {
        return true;
      }
    }
    
    return false;
  }

  @Override
  public List<? extends Level> getLevels() {
    // Returns the field itself, so callers see later changes to it.
    return diffGames;
  }


  
}
