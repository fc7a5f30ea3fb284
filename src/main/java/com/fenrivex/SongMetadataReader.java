package com.fenrivex;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * Reads a sound file's title from the media store, or takes its file name when the media store
 * doesn't know the file or has no title for it.
 */
public class SongMetadataReader
{
  public String title;

  public SongMetadataReader(Context context, String path)
  {
    title = new File(path).getName();
    try {
      Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          new String[] {MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null);
      if (cursor != null) {
        if (cursor.moveToFirst() && cursor.getString(0) != null && cursor.getString(0).length() > 0) {
          title = cursor.getString(0);
        }
        cursor.close();
      }
    } catch (RuntimeException e) {
      // No media store to ask (or no permission): the file name stays.
    }
  }
}
