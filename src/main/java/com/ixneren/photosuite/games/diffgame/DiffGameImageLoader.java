/*
 * Downloads one or both images of a diff game into a "diffGame" folder under the external cache
 * directory and reports their local paths to a listener. loadImages resolves each image name to a
 * remote URL through the DiffGameManager singleton and passes the list to a
 * MultipleUrlsDownloader. The downloader's callback hands the outcome to notifyResult, which reads
 * local paths by position and calls exactly one listener method.
 */
package com.ixneren.photosuite.games.diffgame;

import android.content.Context;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.MultipleUrlsDownloader;
import com.ixneren.photosuite.games.LevelsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles loading images from DiffGames.
 */

public class DiffGameImageLoader {
  /**
   * ALL requests image indexes 0 and 1. FIRST_IMAGE_ONLY requests only index 0.
   */
  public enum LoadOptions {
    ALL, FIRST_IMAGE_ONLY
  }

  public interface OnImageLoadListener {
    void onImagesLoaded(String firstImagePath, String secondImagePath);
    void onLoadFailed(List<String> failedUrls);
  }
  
  private final String cachePath;
  private final Context appContext;

  public DiffGameImageLoader(Context context) {
    cachePath = createCacheDir(context);
    appContext = context.getApplicationContext();
  }
  
  private String createCacheDir(Context context) {
    // The folder is made once, in the constructor, so every later loadImages call writes into an
    // existing directory.
    String cacheDirName = FileUtil.joinPaths(context.getExternalCacheDir().getAbsolutePath(), "diffGame");
    FileUtil.makeDirectory(cacheDirName, false);
    return cacheDirName;
  }
  
  private void notifyResult(boolean success,
      OnImageLoadListener listener,
      List<String> urlsToDownload,
      List<MultipleUrlsDownloader.CompletedDownload> completedDownloads,
      LoadOptions loadOptions) {
    if (!success) {
      // The list passed on failure is the one the callback supplied, which shadows the loader's
      // own list of the same name.
      listener.onLoadFailed(urlsToDownload);
    } else {
      String firstPath = null;
      String secondPath = null;
      
      // Paths are read by position, so index 0 must hold the first requested URL and, with ALL,
      // index 1 the second.
      firstPath = completedDownloads.get(0).getLocalPath();
      if (loadOptions == LoadOptions.ALL) {
        secondPath = completedDownloads.get(1).getLocalPath();
      }
      listener.onImagesLoaded(firstPath, secondPath);
    }
  }

  /** Downloads the images of the game and notifies the listener with the result.
   * 
   * With FIRST_IMAGE_ONLY the second path passed to the listener is null.
   */
  public void loadImages(DiffGame game, LoadOptions loadOptions, final OnImageLoadListener listener) {
    LevelsManager manager = DiffGameManager.getInstance(appContext);

    List<String> urlsToDownload = new ArrayList<String>(2);
    // If loadOptions is null, neither branch runs and an empty list is sent to the downloader.
    if (loadOptions == LoadOptions.FIRST_IMAGE_ONLY) {
      urlsToDownload.add(manager.getRemoteFileUrl(game.getImageUrls()[0]));
    } else if (loadOptions == LoadOptions.ALL){
      urlsToDownload.add(manager.getRemoteFileUrl(game.getImageUrls()[0]));
      urlsToDownload.add(manager.getRemoteFileUrl(game.getImageUrls()[1]));
    }
    
    MultipleUrlsDownloader downloader = new MultipleUrlsDownloader(appContext.getExternalCacheDir());
    downloader.downloadAll(appContext, urlsToDownload, cachePath, 2, 30000L, new MultipleUrlsDownloader.Callback() {
      @Override
      public void onDownloadsFinished(boolean success, List<MultipleUrlsDownloader.CompletedDownload> completedDownloads, List<String> urlsToDownload) {
        // The loadOptions given to loadImages decides whether notifyResult reads a second path.
        notifyResult(success, listener, urlsToDownload, completedDownloads, loadOptions);
      }
    });
  }

  
}
