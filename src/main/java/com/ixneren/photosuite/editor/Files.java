/*
 * Manages each photo document's folder under the app root, named with a doc_ prefix plus the
 * document id. The folder holds a def2 JSON definition, a thumb.png thumbnail, an undo_bitmaps
 * folder and a mix folder. Path helpers return null when the root is unavailable, and callers
 * check for that before touching disk. loadDocument reads def2 and, if that fails, def2.1,
 * restoring def2 and the edited image from their .1 copies when only the backup parses.
 * listDocumentIds lists saved documents newest first, and saveThumbnail renders a center-cropped
 * square preview, writes it and broadcasts a change.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.photosuite.editor.model.Document;
import com.ixneren.photosuite.editor.model.DocumentSerializer;
import com.ixneren.photosuite.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App files management.
 */
public abstract class Files extends com.ixneren.common.android.Files {
  /**
   * CURRENT reads def2, while BACKUP reads its .1 copy.
   */
  private enum FileType {CURRENT, BACKUP};
  private static final String LOG_TAG = "Files";

  /**
   * Prefix of every document folder name; listDocumentIds strips it to recover ids, so changing it
   * makes existing folders stop matching.
   */
  private static String docPrefix = "doc_";


  /**
   * Static, process-wide map from document id to bitmap; getCachedBitmap returns null for ids not
   * present.
   */
  private static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();


  public static Bitmap getCachedBitmap(String id) {
    return bitmapCache.get(id);
  }

  public static String getDocumentEditedImagePath(Context context, String id) {
    // Locking on the class serializes loads through this method, including any backup restore that
    // loadDocument performs.
    synchronized (Files.class) {
      Document doc = loadDocument(context, id);
      if (doc == null) {
        return null;
      }
      return doc.getEditedImagePath();
    }
  }

  /**
   * With create true the mix folder is made if absent; with false the path is returned whether or
   * not it exists.
   */
  private static String getMixDir(Context context, String id, boolean create) {
    String docDir = getDocumentDir(context, id);
    String path = FileUtil.joinPaths(docDir, "mix");
    if (create && !FileUtil.fileExists(path)) {
      FileUtil.makeDirectory(path, false);
    }

    return path;
  }

  public static String getDocumentDir(Context context, String id) {
    String rootDir = Files.getRoot(context);
    if (rootDir == null) {
      return null;
    }
    // Example: root /r and id 42 give /r/doc_42.
    return rootDir + "/" + docPrefix + id;
  }

  public static String getDef2Path(Context context, String id) {
    return getDocumentFilePath(context, id, "def2");
  }

  public static String getThumbnailPath(Context context, String id) {
    return getDocumentFilePath(context, id, "thumb.png");
  }

  public static String getUndoBitmapsDir(Context context, String id) {
    return FileUtil.joinPaths(getDocumentDir(context, id), "undo_bitmaps");
  }

  /**
   * A document counts as saved only when its def2 file exists; an existing folder alone is not
   * enough.
   */
  public static boolean isDocumentSaved(Context context, String id) {
    String def2Path = getDef2Path(context, id);
    if (def2Path == null) {
      return false;
    }
    return new File(def2Path).exists();
  }

  public static boolean hasThumbnail(Context context, String id) {
    String thumbnailPath = getThumbnailPath(context, id);
    if (thumbnailPath == null) {
      return false;
    }
    return new File(thumbnailPath).exists();
  }

  public static List<String> listDocumentIds(Context context) {
    List<String> documentIds = new ArrayList<String>();
    String rootDirStr = Files.getRoot(context);
    if(rootDirStr == null) {
      return documentIds;
    }

    File rootDir = new File(rootDirStr);
    File[] docFiles = rootDir.listFiles();
    if(docFiles == null) {
      return documentIds;
    }

    ArrayList<File> directories = new ArrayList<File>();
    for (File f : docFiles) {
      String fileName = f.getName();
      if(fileName.startsWith(docPrefix) && f.isDirectory()) {
        directories.add(f);
      }
    }
    // newest first
    Collections.sort(directories, new Comparator<File>() {
      @Override
      public int compare(File lhs, File rhs) {
        // Comparing rhs to lhs reverses the natural order, so a larger lastModified sorts earlier.
        return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
      }
    });

    for (File directory : directories) {
      // Strips the prefix, so doc_42 gives 42.
      String id = directory.getName().substring(docPrefix.length());

      String def2Path = getDef2Path(context, id);
      // Folders without def2, such as one holding only a thumbnail, are skipped.
      if(new File(def2Path).exists()) {
        documentIds.add(id);
      }
    }

    return documentIds;
  }

  public static Document loadDocument(Context context, String id) {
    // A null here covers a missing folder, an unreadable file and a parse failure alike, and each
    // of these falls through to the backup.
    Document document = loadDocumentOfType(context, id, FileType.CURRENT);

    if (document == null) {
      document = loadDocumentOfType(context, id, FileType.BACKUP);

      //if the original def2 file is not good but the backup is, copy the backup file over
      //the original def2 file
      if (document != null) {
        String docDir = getDocumentDir(context, id);
        if (docDir != null) {
          String def2Path = docDir + "/def2";
          if (FileUtil.fileExists(def2Path)) {
            // The tail of the bad file is read before the file is overwritten, so the log shows
            // how it ended.
            String tail = readFileTail(def2Path);

            try {
              FileUtil.copyFilePath(getBackupPath(def2Path), def2Path);
            } catch (IOException e) {
              Log.logError(LOG_TAG, e.getMessage(), e);
              HandledExceptionLoggerFactory.getLogger().logException(e);
            }

            // Logged whether or not the copy above succeeded.
            Exception alteredFileException = new Exception("Deleted corrupted document file. end of file: " + tail);
            Log.logError(LOG_TAG, alteredFileException.getMessage(), alteredFileException);
            HandledExceptionLoggerFactory.getLogger().logException(alteredFileException);
          }
        }

        // The edited image is also rolled back to its .1 copy when one exists; copy failures are
        // logged and the loaded document is still returned.
        String path = document.getEditedImagePath();
        String backupPath = getBackupPath(path);
        if (FileUtil.fileExists(backupPath)) {
          try {
            FileUtil.copyFilePath(backupPath, path);
          } catch (Exception e) {
            Log.logError(LOG_TAG, e.getMessage(), e);
            HandledExceptionLoggerFactory.getLogger().logException(e);
          }
        }

      } else {
        HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Couldn't load document even from backup file"));
      }
    }
    // Null only when both def2 and def2.1 fail to load.
    return document;
  }

  private static String getBackupPath(String path) {
    // Example: /r/doc_42/def2 becomes /r/doc_42/def2.1.
    return path + ".1";
  }

  private static String readFileTail(String path) {
    String tail;
    try {
      String content = FileUtil.readTextFile(path);
      if (content != null) {
        int length = content.length();
        // Keeps the last 100 characters: a 250-character file yields characters 150 to 249, and a
        // shorter file is kept whole.
        if (length > 100) {
          content = content.substring(length - 100);
        }
        tail = content;
      } else {
        tail = null;
      }

    } catch (Exception e) {
      // A read failure yields this marker text instead of throwing, so the caller's log still has
      // a value.
      tail = "failed to read file.";
    }
    return tail;
  }

  private static Document loadDocumentOfType(Context context, String id, FileType fileType) {
    // Checks only that the folder exists; a missing def2 surfaces later as an exception or a null
    // read.
    if (!documentExists(context, id)) {
      HandledExceptionLoggerFactory.getLogger().logMessage(id + " doesn't exist. File Type: " + fileType);
      return null;
    }

    final String docDir = getDocumentDir(context, id);
    if (docDir == null) {
      HandledExceptionLoggerFactory.getLogger().logMessage(id + " path is null. File Type: " + fileType);
      return null;
    }

    Document document;
    try {
      String json;
      String path = docDir + "/def2";
      if (fileType == FileType.BACKUP) {
        path = getBackupPath(path);
      }
      json = FileUtil.readTextFile(path);

      if (json != null) {
        document = DocumentSerializer.fromJson(json);
      } else {
        document = null;
        HandledExceptionLoggerFactory.getLogger().logMessage(id + " serialization returned null. File Type: " + fileType);
      }
    } catch (Exception e) {
      document = null;
      Log.logError(LOG_TAG, "Error: ", e);
      HandledExceptionLoggerFactory.getLogger().logException(e);
    }
    return document;
  }

  public static void saveThumbnail(Context context, String id, Bitmap img) {
    Resources r = context.getResources();
    // The dimension resource is in pixels and is truncated to an int for the side of a square
    // thumbnail.
    int thumbSize = (int) r.getDimension(R.dimen.thumbnail_size);
    Bitmap thumb = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
    // The black fill is all that shows when img is null.
    thumb.eraseColor(Color.BLACK);

    Canvas cnv = new Canvas(thumb);
    if (img != null) {
      Matrix m = new Matrix();
      Paint p = new Paint();
      p.setFilterBitmap(true);

      // Moves the image center to the origin, scales it so the shorter side spans the thumbnail,
      // then centers it. For example, a 400x200 image into 100 px scales by 0.5 to 200x100,
      // cropping 50 px on the left and right.
      m.postTranslate(-img.getWidth() / 2, -img.getHeight() / 2);
      float scale = (float) thumbSize / (float) Math.min(img.getWidth(), img.getHeight());
      m.postScale(scale, scale);
      m.postTranslate(thumb.getWidth() / 2, thumb.getHeight() / 2);
      cnv.drawBitmap(img, m, p);
    }

    // Creates the folder and its .nomedia marker if needed; the rendered thumbnail is discarded
    // when no root is available.
    String docDir = ensureDocumentDir(context, id);
    if (docDir == null) {
      return;
    }

    String f = docDir + "/thumb.png";
    try {
      OutputStream fStream = new FileOutputStream(f);
      thumb.compress(Bitmap.CompressFormat.PNG, 90, fStream);
      fStream.close();

      // The broadcast is sent only after the file is written and closed.
      context.sendBroadcast(new Intent("com.ixneren.faceeditor.thumbnailchanged"));
    } catch (IOException e) {
      // A write failure is only traced, and no broadcast is sent.
      Log.logTrace(LOG_TAG, "Error saving thumbnail in: " + docDir);
    }
  }

  public static String getDocumentFilePath(Context context, String id, String fileName) {
    String docDir = getDocumentDir(context, id);
    if (docDir == null) {
      return null;
    }
    return docDir + "/" + fileName;
  }

  public static void createNoMediaFile(File dir) {
    // .nomedia is the Android marker that keeps the media scanner from indexing a folder's images.
    File noMediaFile = new File(dir, ".nomedia");

    if (!noMediaFile.exists()) {
      try {
        // A failure is logged as a message and not rethrown.
        noMediaFile.createNewFile();
      } catch (IOException e) {
        HandledExceptionLoggerFactory.getLogger().logMessage(LOG_TAG + ":createNoMediaFile:" + e.getMessage());
      }
    }
  }

  public static String ensureDocumentDir(Context context, String id) {
    String dirPath = getDocumentDir(context, id);
    if (dirPath == null) {
      return null;
    }
    File dir = new File(dirPath);
    if (!dir.exists()) {
      // mkdir creates only the last level, so the root must already exist; the .nomedia marker is
      // added only when the folder is new.
      dir.mkdir();
      createNoMediaFile(dir);
    }

    return dirPath;
  }

  public static void deleteDocument(Context context, String id) {
    String docDir = getDocumentDir(context, id);
    if (docDir == null) {
      return;
    }
    // Removes the whole document folder, including backups, the thumbnail and undo bitmaps.
    FileUtil.deleteDirectory(docDir);
  }

  static void cleanupOldMixFiles(Context context, String id) {
    String mixDir = getMixDir(context, id, false);
    String mixMarker = FileUtil.joinPaths(mixDir, "mix_background_path.txt");
    if (FileUtil.fileExists(mixMarker)) {
      // 3 * 60 * 60 * 1000 is 10,800,000 ms, so the cutoff is three hours before now.
      long olderThan = System.currentTimeMillis() - 3 * 60 * 60 * 1000;
      File mF = new File(mixMarker);
      // The marker's modification time stands for the mix folder's age; without a marker nothing
      // is deleted.
      if (mF.lastModified() < olderThan) {
        FileUtil.deleteDirectory(mixDir);
      }
    }
  }

  public static boolean documentExists(Context context, String id) {
    String docDir = getDocumentDir(context, id);
    if (docDir == null) {
      return false;
    }
    // True for an existing folder even when it has no def2; isDocumentSaved checks for that file.
    return (new File(docDir).exists());
  }
}
