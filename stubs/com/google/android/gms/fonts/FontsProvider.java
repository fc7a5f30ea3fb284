// Stands in for Google Play services' font provider (authority "com.google.android.gms.fonts", in the
// package "com.google.android.gms"), the device service behind androidx FontsContractCompat, which
// Robolectric lacks. A query ("name=Family&weight=700&italic=1.0&..." or a bare family name) is
// answered with one font of the family asked for: the DejaVu Sans file the machine has
// (fonts-dejavu-core) in the asked weight (bold from 600) and slant, copied into the provider's
// files under the family's name, and served by openFile on content://com.google.android.gms.fonts/file/ID.
// Tests and the start register it themselves, as the device has it installed.
package com.google.android.gms.fonts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import androidx.core.provider.FontsContractCompat;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FontsProvider extends ContentProvider {
  public static final String AUTHORITY = "com.google.android.gms.fonts";
  public static final String PACKAGE = "com.google.android.gms";

  private static final String FONTS_DIR = "/usr/share/fonts/truetype/dejavu/";

  /** The files served so far; a file's id is its index. */
  private final List<File> served = new ArrayList<>();

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "";
    String name = query;
    int weight = 400;
    boolean italic = false;
    if (query.startsWith("name=")) {
      for (String pair : query.split("&")) {
        String[] kv = pair.split("=", 2);
        String value = kv.length > 1 ? kv[1] : "";
        if (kv[0].equals("name")) {
          name = value;
        } else if (kv[0].equals("weight")) {
          weight = Integer.parseInt(value);
        } else if (kv[0].equals("italic")) {
          italic = Float.parseFloat(value) > 0f;
        }
      }
    }
    MatrixCursor cursor = new MatrixCursor(projection);
    if (name.trim().isEmpty()) {
      return cursor;
    }
    boolean bold = weight >= 600;
    String style = bold ? (italic ? "-BoldOblique" : "-Bold") : (italic ? "-Oblique" : "");
    File file = new File(getContext().getFilesDir(), "fonts/" + name.replace(' ', '_') + style + ".ttf");
    long fileId;
    try {
      file.getParentFile().mkdirs();
      Files.copy(new File(FONTS_DIR + "DejaVuSans" + style + ".ttf").toPath(), file.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      cursor.addRow(row(projection, 0, 0, weight, italic, FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE));
      return cursor;
    }
    synchronized (served) {
      fileId = served.size();
      served.add(file);
    }
    cursor.addRow(row(projection, fileId, fileId, weight, italic, FontsContractCompat.Columns.RESULT_CODE_OK));
    return cursor;
  }

  private static Object[] row(String[] projection, long id, long fileId, int weight, boolean italic, int resultCode) {
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      switch (projection[i]) {
        case "_id":
          row[i] = id;
          break;
        case "file_id":
          row[i] = fileId;
          break;
        case "font_ttc_index":
          row[i] = 0;
          break;
        case "font_weight":
          row[i] = weight;
          break;
        case "font_italic":
          row[i] = italic ? 1 : 0;
          break;
        case "result_code":
          row[i] = resultCode;
          break;
        default:
          row[i] = null;
      }
    }
    return row;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    long id = ContentUris.parseId(uri);
    File file;
    synchronized (served) {
      if (id < 0 || id >= served.size()) {
        throw new FileNotFoundException(uri.toString());
      }
      file = served.get((int) id);
    }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return "font/ttf";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read-only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read-only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read-only");
  }
}
