/*
 * Loads a remotely hosted level collection on a background thread and tracks which level ids the
 * player finished, persisted in SharedPreferences. The constructor restores the finished ids and,
 * when external storage exists, configures the remote file and starts the loader; awaitLevels
 * blocks until the loader succeeds or times out. Lookups such as getLevel, pickRandomLevel and
 * canStartLevel read the loaded collection, while markLevelDone grows the finished set and writes
 * it back. Analytics event names are prefixed with the preferences name.
 */
package com.ixneren.photosuite.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.google.gson.JsonParseException;
import com.ixneren.common.FileUtil;
import com.ixneren.common.SystemUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.RemoteTextFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class LevelsManager {
  private static final String TAG = LevelsManager.class.getSimpleName();
  private LevelsCollection levelsCollection;
  /**
   * Restored from preferences key "ul" without checking against the collection.
   */
  private Set<String> doneLevelIds;
  private SharedPreferences prefs;
  private RemoteTextFile remoteFile;
  private Thread loaderThread;
  /**
   * Counted down only after a successful load; stays at 1 when every attempt fails.
   */
  private CountDownLatch levelsLoadedLatch = new CountDownLatch(1);
  private LevelsCollectionsDeserializer deserializer;
  private final String remoteDir;
  private static String testJson;

  private final String prefsName;

  public LevelsManager(final Context context, final LevelsCollectionsDeserializer deserializer, final String prefsName, final String remoteFileName, final String remoteDir) {
    this.prefsName = prefsName;
    this.deserializer = deserializer;
    this.remoteDir = remoteDir;

    prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    // copy, the set returned by SharedPreferences must not be modified
    doneLevelIds = new HashSet<String>(prefs.getStringSet("ul", new HashSet<String>()));

    String externalFilesDirName;

    // getExternalFilesDir returns null without external storage; the early return leaves
    // remoteFile and loaderThread null, so awaitLevels returns false.
    try {
      externalFilesDirName = context.getExternalFilesDir(null).getAbsolutePath();
    } catch (NullPointerException ex) {
      HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Can't initialize Levels, no external storage available."));
      return;
    }

    // The numeric argument is 0 in editor debug mode, else 100 years in ms; 100L keeps the product
    // (3,153,600,000,000) from overflowing int. The pattern matches content containing
    // ,"_eof":"eof"} anywhere, across lines via DOTALL.
    remoteFile = new RemoteTextFile(context, remoteFileName, DebugSettings.PhotoSuiteEditor.isEnabled() ? 0 : 100L * 365 * 24 * 60 * 60 * 1000,
        externalFilesDirName,
        FileUtil.joinPaths(remoteDir, remoteFileName), Pattern.compile(".*,\"_eof\":\"eof\"\\}.*", Pattern.DOTALL));

    remoteFile.setUserAgent(AndroidUtil.getUserAgent(context, null));

    if (testJson != null) {

      try {
        remoteFile.saveContent(testJson);
      } catch (IOException ex) {
        Log.assertFailed("Can't load json for testing");
      }
    }


    startLoading();

  }

  private void startLoading() {
    loaderThread = new Thread() {
      @Override
      public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // Up to three attempts: an IOException waits 10 seconds and retries, and after the third
        // the thread just ends; a JsonParseException deletes the file and ends at once. Either way
        // the latch stays at 1.
        for (int i = 0; i < 3; i++) {
          try {
            String jsonContent = remoteFile.readContent();
            levelsCollection = deserializer.deserialize(jsonContent);

          } catch (IOException ex) {
            Log.logError(TAG, "Could not fetch levels: ", ex);
            SystemUtil.sleep(10000);
            continue;
          } catch (JsonParseException jsonEx) {
            HandledExceptionLoggerFactory.getLogger().logException(jsonEx);
            Log.logError(TAG, "Could not parse levels: ", jsonEx);
            remoteFile.delete();
            // remote file is no good, don't retry
            return;

          }

          levelsLoadedLatch.countDown();
          return;
        }
      }
    };

    loaderThread.start();
  }

  public boolean awaitLevels() {
    if (loaderThread == null) {
      Log.assertFailed("should not happen, thread should be started before ensure is called.");
      return false;
    }

    try {
      // True once the loader succeeded; false after 5 seconds, on interruption, or if loading
      // never started, so a failed load costs the full wait on each call.
      return levelsLoadedLatch.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      Log.logError(TAG, "Interrupted: ", ex);
    }

    return false;
  }

  public String getRemoteFileUrl(String remoteFilePath) {
    return FileUtil.joinPaths(remoteDir, remoteFilePath);
  }

  /**
   * Might return null if it could not load the levels from the file.
   */
  public Level getLevel(String levelId) {
    if (levelsCollection == null) {
      Log.logTrace(TAG, "A level requested before levels were initialized");
      return null;
    }

    // First matching id wins; unknown ids give null.
    for (Level l : levelsCollection.getLevels()) {
      if (l.getLevelId().equals(levelId)) {
        return l;
      }
    }

    return null;
  }

  public Level pickRandomLevel() {
    if (!hasUnfinishedLevels()) {
      return null;
    }

    List<? extends Level> unfinishedLevels = getUnfinishedLevels();

    // hasUnfinishedLevels compares counts only, so the filtered list can still be empty.
    if (unfinishedLevels.isEmpty()) {
      return null;
    }

    // Example: unfinished priorities 3, 5, 5, 1 give maxPriority 5 and two candidates, each picked
    // with odds 1/2 by a Random seeded with the current time.
    int maxPriority = Integer.MIN_VALUE;

    for (Level l : unfinishedLevels) {
      maxPriority = Math.max(maxPriority, l.getPriority());
    }

    List<Level> highestPriorityLevels = new ArrayList<>();

    for (Level l : unfinishedLevels) {
      if (l.getPriority() == maxPriority) {
        highestPriorityLevels.add(l);
      }
    }

    return highestPriorityLevels.get(new Random(System.currentTimeMillis()).nextInt(highestPriorityLevels.size()));
  }

  public List<? extends Level> getUnfinishedLevels() {
    // Requires loaded levels, as levelsCollection is not null-checked here; the result keeps
    // collection order.
    final List<Level> unfinishedLevels = new ArrayList<Level>(levelsCollection.getLevels().size() - doneLevelIds.size());

    for (Level l : levelsCollection.getLevels()) {
      if (!doneLevelIds.contains(l.getLevelId())) {
        unfinishedLevels.add(l);
      }
    }

    return unfinishedLevels;
  }

  public Set<String> getDoneLevelIds() {
    // The live set, not a copy; changes through it are saved only when markLevelDone next writes
    // it.
    return doneLevelIds;
  }

  public boolean hasUnfinishedLevels() {
    return levelsCollection != null && doneLevelIds.size() < levelsCollection.getLevels().size();
  }

  public boolean canStartLevel(String levelId) {
    return levelsCollection != null && !doneLevelIds.contains(levelId) && levelsCollection.containsLevelId(levelId);
  }

  public void markLevelDone(String levelId) {
    // Tracked before validation, so unknown and repeated ids count too.
    AnalyticsFactory.getAnalytics().trackUserEventWithParams(prefsName + "_levelDone", levelId);

    if (!levelsCollection.containsLevelId(levelId) || doneLevelIds.contains(levelId)) {
      return;
    }

    doneLevelIds.add(levelId);
    AnalyticsFactory.getAnalytics().trackUserEventWithParams(prefsName + "_numberOfLevelsDone", String.valueOf(doneLevelIds.size()));

    SharedPreferences.Editor editor = prefs.edit();
    // A fresh copy keeps later additions to doneLevelIds out of the instance given to
    // SharedPreferences; apply writes asynchronously.
    editor.putStringSet("ul", new HashSet<String>(doneLevelIds));
    editor.apply();
  }

  public void logLevelShare(String levelId, String shareWith) {
    AnalyticsFactory.getAnalytics().trackUserEventWithParams(prefsName + "_levelShareClicked", levelId);
    AnalyticsFactory.getAnalytics().trackUserEventWithParams("levelShareClickedWith", shareWith);
  }


  public void logLevelStart(String levelId) {

    AnalyticsFactory.getAnalytics().trackUserEventWithParams(prefsName + "_levelStart", levelId);

    // Only asserts; the start event is already tracked for unknown ids too.
    if (!levelsCollection.containsLevelId(levelId)) {
      Log.assertFailed("This can't be: " + levelId + " marked as start but does not exist");
    }
  }

}
