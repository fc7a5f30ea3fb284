// Stands in for the device's media provider (authority "media", behind android.provider.MediaStore),
// which Robolectric lacks. It lists the photos, videos and audio files under one folder (by file
// extension) with the MediaStore columns, and answers queries on the external images, video and
// audio uris (and their item uris) with SQLite, so selections, sort orders and limits work as on a
// device. The internal audio uri lists nothing. Dates come from the file's mtime. Read-only.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaProvider extends ContentProvider {
  private static final int IMAGE = 1;
  private static final int AUDIO = 2;
  private static final int VIDEO = 3;
  private static final int INTERNAL_AUDIO = 4;
  private static final int ITEM = 8;

  private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    URIS.addURI("media", "external/images/media", IMAGE);
    URIS.addURI("media", "external/images/media/#", IMAGE | ITEM);
    URIS.addURI("media", "external/audio/media", AUDIO);
    URIS.addURI("media", "external/audio/media/#", AUDIO | ITEM);
    URIS.addURI("media", "external/video/media", VIDEO);
    URIS.addURI("media", "external/video/media/#", VIDEO | ITEM);
    URIS.addURI("media", "internal/audio/media", INTERNAL_AUDIO);
  }

  private static final Map<String, String> MIME_TYPES = new HashMap<>();

  static {
    String[] types = {
        "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
        "webp", "image/webp", "bmp", "image/bmp", "heic", "image/heic",
        "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm",
        "mkv", "video/x-matroska", "mov", "video/quicktime",
        "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav",
        "ogg", "audio/ogg", "flac", "audio/flac", "amr", "audio/amr"};
    for (int i = 0; i < types.length; i += 2) {
      MIME_TYPES.put(types[i], types[i + 1]);
    }
  }

  private final File dir;
  /** Ids stay with their file across queries, as on a device. */
  private final Map<String, Long> ids = new HashMap<>();
  private SQLiteDatabase db;

  public MediaProvider(File dir) {
    this.dir = dir;
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _data TEXT,"
        + " _display_name TEXT, title TEXT, title_key TEXT, mime_type TEXT, _size INTEGER,"
        + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER,"
        + " bucket_display_name TEXT, width INTEGER, height INTEGER, orientation INTEGER,"
        + " duration INTEGER, artist TEXT, album TEXT, latitude REAL, longitude REAL,"
        + " is_music INTEGER, is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER)");
    return true;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    int match = URIS.match(uri);
    if (match == UriMatcher.NO_MATCH) {
      throw new IllegalArgumentException("Unknown uri: " + uri);
    }
    rescan();
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables("files");
    // The internal volume (the system's ringtones) holds nothing here.
    qb.appendWhere("media_type=" + (match == INTERNAL_AUDIO ? -1 : match & ~ITEM));
    if ((match & ITEM) != 0) {
      selection = DatabaseUtils.concatenateWhere("_id=?", selection);
      selectionArgs = DatabaseUtils.appendSelectionArgs(
          new String[] {String.valueOf(ContentUris.parseId(uri))},
          selectionArgs == null ? new String[0] : selectionArgs);
    }
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    // Nothing in this class ever notifies on this uri, so an observer sees added or removed files
    // only by querying again, where a device notifies once its scanner has indexed them.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  /**
   * A list uri gives null here, while a device answers it with a vnd.android.cursor.dir type; an
   * item's type comes from its file extension, not from a stored column.
   */
  @Override
  public String getType(Uri uri) {
    File file = itemFile(uri);
    return file == null ? null : MIME_TYPES.get(extension(file));
  }

  /**
   * The mode is ignored and every file opens read-only, where a device's provider can also open
   * its media for writing.
   */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = itemFile(uri);
    if (file == null) {
      throw new FileNotFoundException("No media at " + uri);
    }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * Inserts, deletes and updates all throw here, where a device's provider carries them out.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("The media list is read from the folder only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("The media list is read from the folder only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("The media list is read from the folder only");
  }

  private synchronized File itemFile(Uri uri) {
    if ((URIS.match(uri) & ITEM) == 0) {
      return null;
    }
    rescan();
    try (Cursor c = db.query("files", new String[] {"_data"}, "_id=?",
        new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
      return c.moveToFirst() ? new File(c.getString(0)) : null;
    }
  }

  /** Lists the folder again, so files made or removed since the last query show. */
  private void rescan() {
    List<File> files = new ArrayList<>();
    collect(dir, files);
    db.beginTransaction();
    try {
      db.delete("files", null, null);
      for (File f : files) {
        db.insert("files", null, row(f));
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  private static void collect(File folder, List<File> out) {
    File[] children = folder.listFiles();
    if (children == null) {
      return;
    }
    for (File f : children) {
      if (f.isDirectory()) {
        collect(f, out);
      } else if (MIME_TYPES.containsKey(extension(f))) {
        out.add(f);
      }
    }
  }

  private ContentValues row(File f) {
    String path = f.getAbsolutePath();
    Long id = ids.get(path);
    if (id == null) {
      id = (long) ids.size() + 1;
      ids.put(path, id);
    }
    String mimeType = MIME_TYPES.get(extension(f));
    String name = f.getName();
    String title = name.substring(0, name.lastIndexOf('.'));
    File parent = f.getParentFile();
    ContentValues v = new ContentValues();
    v.put("_id", id);
    v.put("_data", path);
    v.put("_display_name", name);
    v.put("mime_type", mimeType);
    v.put("_size", f.length());
    v.put("date_added", f.lastModified() / 1000);
    v.put("date_modified", f.lastModified() / 1000);
    v.put("datetaken", f.lastModified());
    v.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
    v.put("bucket_display_name", parent.getName());
    if (mimeType.startsWith("image/")) {
      v.put("media_type", IMAGE);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, bounds);
      v.put("width", bounds.outWidth);
      v.put("height", bounds.outHeight);
      v.put("orientation", orientation(path));
      putLatLong(path, v);
    } else {
      v.put("media_type", mimeType.startsWith("video/") ? VIDEO : AUDIO);
      putMediaMetadata(path, v);
      // is_ringtone, is_alarm and is_notification stay 0 for every file, where a device's scanner
      // sets them for files in its ringtone, alarm and notification folders.
      v.put("is_music", mimeType.startsWith("audio/") ? 1 : 0);
      v.put("is_ringtone", 0);
      v.put("is_alarm", 0);
      v.put("is_notification", 0);
    }
    if (!v.containsKey("title")) {
      v.put("title", title);
    }
    v.put("title_key", v.getAsString("title").toLowerCase(Locale.ROOT));
    return v;
  }

  /** Read from a stream: ExifInterface(path) would ask this provider for the file again. */
  private static int orientation(String path) {
    try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
      switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        default:
          return 0;
      }
    } catch (IOException e) {
      return 0;
    }
  }

  /** The photo's place, from its EXIF GPS tags, when it has them. */
  private static void putLatLong(String path, ContentValues v) {
    try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
      float[] latLong = new float[2];
      if (new ExifInterface(in).getLatLong(latLong)) {
        v.put("latitude", latLong[0]);
        v.put("longitude", latLong[1]);
      }
    } catch (IOException e) {
      // no place
    }
  }

  /** Duration, frame size and tags, as the platform's retriever reads them from the file. */
  private static void putMediaMetadata(String path, ContentValues v) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      putLong(v, "duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      putLong(v, "width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      putLong(v, "height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      if (title != null) {
        v.put("title", title);
      }
      v.put("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
      v.put("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
    } catch (RuntimeException e) {
      // An unreadable file is still listed, without its metadata.
    } finally {
      try {
        retriever.release();
      } catch (IOException | RuntimeException e) {
        // nothing left to free
      }
    }
  }

  private static void putLong(ContentValues v, String column, String value) {
    if (value != null) {
      v.put(column, Long.parseLong(value.trim()));
    }
  }

  private static String extension(File f) {
    String name = f.getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }
}
