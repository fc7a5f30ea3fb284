/*
 * Builds a single shared LevelsManager for diff games on first use. The JSON file name comes from
 * remote config, and a Gson deserializer parses that JSON into DiffGames.
 */
package com.ixneren.photosuite.games.diffgame;

import android.content.Context;

import com.google.gson.Gson;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.photosuite.games.LevelsCollection;
import com.ixneren.photosuite.games.LevelsCollectionsDeserializer;
import com.ixneren.photosuite.games.LevelsManager;

public class DiffGameManager extends LevelsManager {
  


  private static DiffGameManager instance = null;

  private DiffGameManager(Context context, LevelsCollectionsDeserializer deserializer,
      String prefsName, String jsonFileName, String cloudFrontUrl) {
    super(context, deserializer, prefsName, jsonFileName, cloudFrontUrl);
  }


  public static DiffGameManager getInstance(Context context) {
  
    // Only the first call builds the instance. Later calls return it and ignore their context. The
    // application context is stored, not the caller's.
    if (instance == null) {
      String diffGamesJsonFileName = RemoteConfigProviderFactory.getProvider().getString("diffgame_json_filename");
 
      LevelsCollectionsDeserializer deserializer = new LevelsCollectionsDeserializer() {
        @Override
        public LevelsCollection deserialize(String json) {
          // A new Gson is made per call, and it fills DiffGames through its diffGames field.
          return new Gson().fromJson(json, DiffGames.class);
        }        
      };
      instance = new DiffGameManager(context.getApplicationContext(), 
          deserializer, "diffGame", diffGamesJsonFileName, "https://assets.example/");
    }
    
    return instance;
  }

  public boolean isDataAvailable() {
    return awaitLevels();
  }
}
