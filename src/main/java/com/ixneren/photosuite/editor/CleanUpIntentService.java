/*
 * Runs a maintenance pass over the app's external files directory, either from a background intent
 * through onHandleIntent or directly through the static cleanUp. cleanUp returns early unless
 * external storage is available and write permission is granted. It then works in stages: it drops
 * document directories without a saved definition, regenerates missing thumbnails, deletes zip
 * files older than fifteen minutes, deletes documents that fail to load and prunes old mix files,
 * compresses each document's undo bitmap storage, and removes tmp and camera files older than an
 * hour. Last, it calls the content pack installer's cleanUp and any provider cleanup tasks.
 */
package com.ixneren.photosuite.editor;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.ixneren.common.Benchmark;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.bitmaps.BitmapStorage;
import com.ixneren.common.android.bitmaps.RawBitmapFile;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.photosuite.editor.model.Document;
import com.ixneren.photosuite.editor.providers.CleanUpProviderFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the disk work
 * below stays off the main thread.
 */
public class CleanUpIntentService extends IntentService {
  private static final String LOG_TAG = CleanUpIntentService.class.getSimpleName();

  public CleanUpIntentService() {
    super("CleanUpIntentService");
  }


  /**
   * Scans only the top level of tmpPath, without recursing. It deletes plain files whose names
   * start with "camera_" and whose last-modified time is before expirationTime. listFiles returns
   * null when the path is not a readable directory, and then nothing happens. The result of delete
   * is not checked.
   */
  private static void deleteOldCameraFiles(String tmpPath, long expirationTime) {
    File tmpFolderFile = new File(tmpPath);
    File[] children = tmpFolderFile.listFiles();

    if (children!=null) {
      for (File child : children) {
        if (!child.isDirectory() && child.lastModified()<expirationTime && child.getName().startsWith("camera_")) {
          child.delete();
        }
      }
    }
  }

  public static void cleanUp(Context context) {
    HandledExceptionLogger exceptionLogger = HandledExceptionLoggerFactory.getLogger();
    if (!AndroidUtil.isExternalStorageAvailable(context)) {
      Log.logTrace(LOG_TAG, "Aborting cleanup, external storage not available.");
      return;
    }

    // Without write permission the pass returns silently, while the storage check above logs a
    // trace first.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    HandledExceptionLoggerFactory.getLogger().logMessage("Started clean up task");
    Benchmark benchmark = Benchmark.start("clean up");

    Files.createNoMediaFile(context.getExternalFilesDir(null));

    //delete unmatched documents
    List<String> documentIds = Files.listDocumentIds(context);

    // A directory without a def file is deleted, and `continue` skips the thumbnail check for that
    // document because it no longer exists.
    for (String documentId : documentIds) {
      //check that all document directories have a matching def file
      if (!Files.isDocumentSaved(context, documentId)) {
        String message = "Deleting directory without a def file: " + documentId;
        Log.logWarning(LOG_TAG, message);
        exceptionLogger.logMessage(message);
        Files.deleteDocument(context, documentId);
        continue;
      }
      //check that all documents have a thumbnail
      if (!Files.hasThumbnail(context, documentId)) {
        try {
          // Prefers the in-memory cached bitmap and only reads the edited image from disk when
          // there is none. Throwable is caught, so an OutOfMemoryError or a bad file on one
          // document does not stop the loop.
          Bitmap bitmap = Files.getCachedBitmap(documentId);
          if (bitmap==null) {
            bitmap = RawBitmapFile.readBitmap(Files.getDocumentEditedImagePath(context, documentId));
          }
          String message = "Generating missing thumbnail: " + documentId;
          Log.logWarning(LOG_TAG, message);
          exceptionLogger.logMessage(message);
          Files.saveThumbnail(context, documentId, bitmap);
        } catch (Throwable t) {
          Log.logError(LOG_TAG, "Error creating thumbnail", t);
          exceptionLogger.logException(t);
        }

      }
    }


    //delete extra zip files
    try {
      File externalFilesDir = context.getExternalFilesDir(null);
      if (externalFilesDir != null) {
        // The filter only checks that the name ends in "zip", so no dot is required.
        String[] children = externalFilesDir.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String filename) {
            return filename.endsWith("zip");
          }
        });
        for (String filename : children) {
          File file = new File(externalFilesDir, filename);
          // 15 * 60 * 1000 = 900000 ms. A zip modified 10 minutes ago is kept, and one modified 20
          // minutes ago is deleted.
          if (System.currentTimeMillis() - file.lastModified() < 15 * 60 * 1000L) {
            Log.logWarning(LOG_TAG, "Not deleting left-over zip file, its too new: " + filename);
          } else {
            Log.logWarning(LOG_TAG, "Deleting left-over zip file: " + filename);
            file.delete();
          }
        }
      }
    } catch (Throwable t) {
      Log.logError(LOG_TAG, "error deleting zip files: ", t);
    }


    // loop through all the remaining documents
    documentIds = Files.listDocumentIds(context);
    // The ids are re-read first because the first loop may have deleted directories. A null load
    // deletes the document; a document that loads has its old mix files pruned. Errors are caught
    // per document.
    for (String documentId : documentIds) {
      try {
        // check that all documents can be loaded
        Document document = Files.loadDocument(context, documentId);
        if (document == null) {
          Log.logWarning(LOG_TAG, "Deleting un-loadable document: " + documentId);
          Files.deleteDocument(context, documentId);
        } else {
          //delete old mix files
          Files.cleanupOldMixFiles(context, documentId);
        }
      } catch (Throwable t) {
        Log.logError(LOG_TAG, "Error in cleanup ", t);
      }
    }

    // Listed again because the previous loop may have deleted documents that could not load.
    documentIds = Files.listDocumentIds(context);
    for (String documentId : documentIds) {
      String dir = Files.getUndoBitmapsDir(context, documentId);

      try {
        // Compression runs separately for each document's undo bitmap directory, and a failure is
        // logged only for that directory.
        BitmapStorage bitmapStorage = new BitmapStorage(dir);
        bitmapStorage.compress();
      } catch (Throwable e) {
        Log.logError(LOG_TAG, "failed compressing disk storage: " + dir, e);
      }
    }


    //delete any leftover plugin undo stack files if older than an hour
    try {
      String tmpPath = FileUtil.joinPaths(
              context.getExternalFilesDir(null).getAbsolutePath(), "tmp");
      // 60 * 60 * 1000 = 3600000 ms. The tmp sweep and the camera sweep share this cutoff, so a
      // file modified 90 minutes ago is removed and one modified 30 minutes ago is kept.
      long expirationTime = System.currentTimeMillis() - 60 * 60 * 1000L;
      deleteStaleFiles(tmpPath, expirationTime);

      // Camera files are looked for at the root of the external files directory, not under tmp.
      deleteOldCameraFiles(context.getExternalFilesDir(null).getAbsolutePath(), expirationTime);
    } catch (Throwable t) {
      Log.logError(LOG_TAG, "Error deleting unused plugin undo stack files: ", t);
    }

    // This call and the provider tasks below are outside any try, so an exception from them
    // propagates out of cleanUp and benchmark.stop is not reached.
    ContentPacksManager.getInstance().getInstaller().cleanUp(context);

    //allowing provider to run extra cleanup tasks
    List<Runnable> cleanUpTasks = CleanUpProviderFactory.getCleanUpTasks();
    // Provider tasks run synchronously on the calling thread, in list order.
    for (Runnable runnable : cleanUpTasks) {
      runnable.run();
    }

    benchmark.stop();
  }

  /**
   * Recursive sweep: plain files older than expirationTime are deleted. Each subdirectory is swept
   * and then deleted whatever its age, but File.delete only removes an empty directory. For
   * example, tmp/a holding a 2-hour-old file and a 10-minute-old file loses the old file and keeps
   * both a and the newer file.
   */
  private static void deleteStaleFiles(String tmpPath, long expirationTime) {
    File tmpFolderFile = new File(tmpPath);
    File[] children = tmpFolderFile.listFiles();

    if (children!=null) {
      for (File child : children) {
        if (!child.isDirectory() && child.lastModified()<expirationTime) {
          child.delete();
        }
        // Checked again after the delete above. A file just removed no longer exists, so it
        // reports false here.
        if (child.isDirectory()) {
          deleteStaleFiles(child.getAbsolutePath(), expirationTime);
          child.delete();
        }
      }
    }
  }

  @Override
  public void onHandleIntent(Intent intent) {
    // Uses the application context, and cleanUp keeps no reference to it.
    Context context = getApplicationContext();
    cleanUp(context);
    // Releases the wake lock tied to this intent only after cleanUp has finished. It is skipped
    // when the intent is null.
    if (intent!=null) {
      WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
  }
}
