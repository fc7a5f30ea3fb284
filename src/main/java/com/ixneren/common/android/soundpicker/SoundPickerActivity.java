/*
 * Lets the user choose an audio file and returns its content URI to the caller as an activity
 * result. The static launch methods choose between a system picker and this activity, and record
 * which one was used. The system picker is tried first only when asked for and only if some app
 * resolves its intent. The activity itself checks that external storage is mounted, then queries
 * MediaStore's external and internal audio tables with the same filter and merges the two cursors
 * into one list. On a tap it builds the row's URI and finishes with RESULT_OK.
 */
package com.ixneren.common.android.soundpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivex.soundfile.CheapSoundFile;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class SoundPickerActivity extends AppCompatActivity {

  private ListView listView;
  private SimpleCursorAdapter adapter;
  /**
   * Chooses between matching every path and matching only the extensions CheapSoundFile supports;
   * onCreate sets it to false.
   */
  private boolean showAllFiles;

  private Cursor queryExternalAudio(String where, String[] selectionArgs) {
    return managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS, where,
        selectionArgs, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
  }

  private Cursor queryInternalAudio(String where, String[] selectionArgs) {
    return managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, INTERNAL_COLUMNS, where,
        selectionArgs, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
  }

  private Uri buildSelectedUri(Cursor cursor) {
    int uriPathIndex = 0;
    while (uriPathIndex < EXTERNAL_COLUMNS.length &&
        !EXTERNAL_COLUMNS[uriPathIndex].contains(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
      uriPathIndex++;
    }

    return Uri.parse(cursor.getString(uriPathIndex) + "/" +
        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
  }

  public static void launchForActivity(Activity activity, int requestCode, boolean tryUseSystemPickerFirst) {
    startPicker(activity, requestCode, tryUseSystemPickerFirst);
  }

  public static void launchForFragment(Fragment fragment, int requestCode, boolean tryUseSystemPickerFirst) {
    startPicker(fragment, requestCode, tryUseSystemPickerFirst);
  }


  /**
   * Accepts an Activity or an android.app.Fragment, and anything else fails the cast; for a
   * fragment, its host activity resolves intents and targets this picker class.
   */
  private static void startPicker(Object target, int requestCode, boolean usePickerIfAvailable) {
    boolean isActivity = target instanceof Activity;
    Activity activity = isActivity ? (Activity) target : ((Fragment) target).getActivity();
    Intent intentSys = null;
    if (usePickerIfAvailable) {
      // From KitKat the system picker is ACTION_GET_CONTENT limited to the audio MIME types
      // CheapSoundFile supports, falling back to ACTION_PICK on external audio when nothing
      // handles it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        intentSys = new Intent(Intent.ACTION_GET_CONTENT);
        intentSys.setType("audio/*");
        intentSys.putExtra(Intent.EXTRA_MIME_TYPES, CheapSoundFile.getSupportedMimeTypes());
        if (!AndroidUtil.canHandleIntent(activity, intentSys)) {
          intentSys = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }
      } else {
        intentSys = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
      }

      // The flag now means the chosen system intent resolves; if it does not, the built-in picker
      // is launched instead.
      usePickerIfAvailable = AndroidUtil.canHandleIntent(activity, intentSys);
    }

    Intent intentInternal = new Intent(activity, SoundPickerActivity.class);

    if (usePickerIfAvailable) {
      try {
        if (target instanceof Activity) {
          ((Activity) target).startActivityForResult(intentSys, requestCode);
        } else {
          ((Fragment) target).startActivityForResult(intentSys, requestCode);
        }
      } catch (ActivityNotFoundException ex) {
        // The intent can resolve yet still fail to start; then the built-in picker is launched and
        // the flag is cleared so analytics reports it.
        if (isActivity) {
          ((Activity) target).startActivityForResult(intentInternal, requestCode);
        } else {
          ((Fragment) target).startActivityForResult(intentInternal, requestCode);
        }

        usePickerIfAvailable = false;
      }
    } else {
      if (isActivity) {
        ((Activity) target).startActivityForResult(intentInternal, requestCode);
      } else {
        ((Fragment) target).startActivityForResult(intentInternal, requestCode);
      }
    }

    // Records "system" or "built-in" according to the picker actually launched.
    AnalyticsFactory.getAnalytics().trackUserEventWithParams("musicPickerUsed", usePickerIfAvailable ? "system" : "built-in");
  }

  private void returnSelection() {
    Cursor cursor = adapter.getCursor();
    Intent resultIntent = new Intent();
    resultIntent.setData(buildSelectedUri(cursor));

    // Grants the caller read access to the returned content URI.
    resultIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    setResult(Activity.RESULT_OK, resultIntent);
    finish();
  }

  /**
   * Checks flags in a fixed order, so a file flagged as both ringtone and music gets the ringtone
   * icon; with no flag set the view's image is left as it was.
   */
  private void bindTypeIcon(ImageView typeView, Cursor cursor) {
    if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
      typeView.setImageResource(R.drawable.k);
    } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
      typeView.setImageResource(R.drawable.h);
    } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
      typeView.setImageResource(R.drawable.j);
    } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
      typeView.setImageResource(R.drawable.i);
    }
  }

  /**
   * Not cancelable, so only OK closes it, and OK finishes the activity without setting a result,
   * leaving the caller with RESULT_CANCELED.
   */
  private void showStorageError() {
    new AlertDialog.Builder(SoundPickerActivity.this)
        .setTitle(R.string.soundpicker_y)
        .setMessage(R.string.A)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        })
        .setCancelable(false)
        .show();
  }

  /**
   * Both projections keep the same columns in the same order because the merged cursor reads
   * either table's rows by index. The last entry is a quoted SQL string literal, so every row
   * carries its table's base content URI as a value.
   */
  private static final String[] INTERNAL_COLUMNS = {
      MediaStore.Audio.Media._ID,
      MediaStore.Audio.Media.DATA,
      MediaStore.Audio.Media.TITLE,
      MediaStore.Audio.Media.ARTIST,
      MediaStore.Audio.Media.ALBUM,
      MediaStore.Audio.Media.IS_RINGTONE,
      MediaStore.Audio.Media.IS_ALARM,
      MediaStore.Audio.Media.IS_NOTIFICATION,
      MediaStore.Audio.Media.IS_MUSIC,
      "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + "\""};

  private static final String[] EXTERNAL_COLUMNS = {
      MediaStore.Audio.Media._ID,
      MediaStore.Audio.Media.DATA,
      MediaStore.Audio.Media.TITLE,
      MediaStore.Audio.Media.ARTIST,
      MediaStore.Audio.Media.ALBUM,
      MediaStore.Audio.Media.IS_RINGTONE,
      MediaStore.Audio.Media.IS_ALARM,
      MediaStore.Audio.Media.IS_NOTIFICATION,
      MediaStore.Audio.Media.IS_MUSIC,
      "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "\""};

  /**
   * Builds one selection and argument list for both tables, adding arguments in the order of their
   * ? placeholders. If the supported extensions were mp3 and wav and the filter "rain", the
   * selection is ((((_DATA LIKE ?) OR (_DATA LIKE ?))) AND (_DATA NOT LIKE ?) AND ((TITLE LIKE ?)
   * OR (ARTIST LIKE ?) OR (ALBUM LIKE ?))), with arguments %.mp3, %.wav, %espeak-data/scratch%,
   * %rain%, %rain%, %rain%.
   */
  Cursor queryAudio(String filter) {
    String selection = "";
    List<String> selectionArgs = new ArrayList<String>();

    if (showAllFiles) {
      selection = "(_DATA LIKE ?)";
      selectionArgs.add("%");
    } else {
      String[] extensions = CheapSoundFile.getSupportedExtensions();

      selection += "(";
      for (String extension : extensions) {
        selectionArgs.add("%." + extension);

        // The opening parenthesis alone has length 1, so no OR goes before the first term.
        if (selection.length() > 1) {
          selection += " OR ";
        }

        selection += "(_DATA LIKE ?)";
      }

      selection += ")";

      // skip the text-to-speech scratch files
      selection = "(" + selection + ") AND (_DATA NOT LIKE ?)";
      selectionArgs.add("%espeak-data/scratch%");
    }

    // A null or empty filter adds no title, artist or album condition; onCreate passes an empty
    // one.
    if (filter != null && filter.length() > 0) {
      String filterWildcard = "%" + filter + "%";
      selection = "(" + selection + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";

      selectionArgs.add(filterWildcard);
      selectionArgs.add(filterWildcard);
      selectionArgs.add(filterWildcard);
    }

    // The merged cursor lists external rows before internal ones.
    Cursor c = new MergeCursor(new Cursor[]{
        queryExternalAudio(selection, selectionArgs.toArray(new String[selectionArgs.size()])),
        queryInternalAudio(selection, selectionArgs.toArray(new String[selectionArgs.size()]))});
    startManagingCursor(c);
    return c;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    showAllFiles = false;

    // Read-only, shared and every state other than mounted all end in the same error dialog, and
    // the return skips the layout and the query.
    String status = Environment.getExternalStorageState();
    if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
      showStorageError();
      return;
    } else if (status.equals(Environment.MEDIA_SHARED)) {
      showStorageError();
      return;
    } else if (!status.equals(Environment.MEDIA_MOUNTED)) {
      showStorageError();
      return;
    }

    setContentView(R.layout.soundpicker_b);

    if (this.getSupportActionBar() != null) {
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    listView = (ListView) findViewById(R.id.n);

    try {
      Cursor c = queryAudio("");
      // _ID is mapped twice so the binder below is called for views B and C, and the binder draws
      // their content instead of the ID text.
      adapter = new SimpleCursorAdapter(
          this,
          R.layout.soundpicker_c,
          c,
          new String[]{
              MediaStore.Audio.Media.ARTIST,
              MediaStore.Audio.Media.ALBUM,
              MediaStore.Audio.Media.TITLE,
              MediaStore.Audio.Media._ID,
              MediaStore.Audio.Media._ID},
          new int[]{
              R.id.A,
              R.id.z,
              R.id.D,
              R.id.B,
              R.id.C});
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
          // returnSelection reads the adapter cursor's current row, so the cursor is first moved
          // to the tapped position.
          adapter.getCursor().moveToPosition(position);
          returnSelection();
        }
      });

      adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
        public boolean setViewValue(View view, final Cursor cursor, int columnIndex) {
          if (view.getId() == R.id.C) {
            ImageView v = (ImageView) view;
            v.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                openContextMenu(view);
              }
            });
            // Returning true tells SimpleCursorAdapter the view is already bound, so the _ID text
            // is not written into it; false leaves other views to the default binding.
            return true;
          } else if (view.getId() == R.id.B) {
            ImageView v = (ImageView) view;
            bindTypeIcon(v, cursor);
            return true;
          }

          return false;
        }
      });
    } catch (SecurityException|IllegalArgumentException ex) {
      // A failed MediaStore query lands here; the user is told and the activity finishes without a
      // result.
      HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
      logger.logMessage("Can't use our music picker - ask the user to move to the device picker");
      logger.logException(ex);

      Toast.makeText(this, R.string.soundpicker_d, Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action bar's up arrow, enabled in onCreate, closes the picker without a result.
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

}
