/*
 * Lets the user choose a start and end span of an audio file on a scrollable, zoomable waveform,
 * preview it with a MediaPlayer and save that span to a new file. onCreate turns the incoming Uri
 * into a local path with getPathFromUri, then initViews wires the widgets and startLoading parses
 * the file and prepares the player on two background threads that post back through handler.
 * Waveform and marker callbacks change startPos, endPos, scrollOffset and targetOffset and then
 * call updateViews, which eases the scroll, moves the markers and redraws. Saving starts a
 * SaveAudioThread, which calls back finishWithSavedFile or reportLoadError to set the result
 * Intent and finish.
 */
package com.ixneren.common.android.soundpicker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivex.FileSaveDialog;
import com.fenrivex.MarkerView;
import com.fenrivex.SeekTest;
import com.fenrivex.SongMetadataReader;
import com.fenrivex.WaveformView;
import com.fenrivex.soundfile.CheapSoundFile;
import com.ixneren.common.FileUtil;
import com.ixneren.common.StringGenerator;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.IxnerenAppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Edits a sound file.
 */
public class EditSoundActivity extends AppCompatActivity
        implements WaveformView.WaveformListener,
        MarkerView.MarkerListener
{
    /**
     * Log tag used when playing only part of the file fails.
     */
    private static final String TAG = "EditSoundActivity";
    /**
     * Finishes this activity directly instead of showing a dialog when an error is reported.
     */
    private boolean finishOnSave;
    /**
     * Summary line shown in infoView; it stays empty until onSoundFileReady builds it, and is
     * reset to empty if building it throws.
     */
    private String fileInfo = "";

    /**
     * Parsed sound file, assigned by the loader thread in startLoading and stays null until that
     * finishes.
     */
    private CheapSoundFile soundFile;
    private File inputFile;
    /**
     * Local path resolved in onCreate. It is package-visible so SaveAudioThread can pass it to
     * ffmpeg, and it is returned under extra "a" in both success and error results.
     */
    String inputPath;
    /**
     * Extension of inputPath with a leading dot. It names the saved file and tells SaveAudioThread
     * whether to force the mp4 container.
     */
    String fileExtension;
    private String songTitle;
    /**
     * Measured waveform width in pixels, refreshed on each waveformDraw; half of it is used to
     * center markers and the playhead in the view.
     */
    private int viewWidth;
    /**
     * Assigned by the player thread in startLoading only after prepare() succeeds, so a null value
     * means playback isn't ready yet.
     */
    private MediaPlayer player;
    private boolean playing;
    private WaveformView waveform;
    private MarkerView startMarker;
    private MarkerView endMarker;
    /**
     * Marker positions last rendered by labelUpdater; setting them to -1 forces the next tick to
     * redraw the label.
     */
    private int shownStart;
    private int shownEnd;
    /**
     * Time of the last progress-bar update, used to throttle updates to one per 100 ms.
     */
    private long lastProgressUpdate;
    /**
     * startPos, endPos and maxPosition are pixel positions at the waveform's current zoom;
     * maxPosition is the upper bound used by clampPosition.
     */
    private int startPos;
    private int endPos;
    private int maxPosition;
    /**
     * Cleared when the loading dialog is cancelled. The progress listener returns it to stop
     * parsing, and the loader thread checks it to finish instead of showing the file.
     */
    private boolean keepLoading;
    /**
     * Set while marker keys move the markers; while it is set, waveformDraw does not keep easing
     * toward targetOffset.
     */
    private boolean scrolling;
    private int touchDragStartPos;
    /**
     * Makes sure the user-edit analytics event is sent only once per activity.
     */
    private boolean edited;
    /**
     * Result of SeekTest, written by the player thread; playFrom plays only a byte range of the
     * file when it is true.
     */
    private boolean seekable;
    /**
     * UI-thread handler created in onCreate; the background threads post all UI work through it.
     */
    Handler handler;
    private float density;
    private int markerTopMargin;
    private int markerBottomMargin;
    /**
     * Track whether each marker is shown so that setAlpha is called only when visibility changes.
     */
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;

    /**
     * From extra "d" (default 30); length in seconds of the span selected when a file loads.
     */
    private int defaultLengthSec;
    /**
     * From extra "c" (default 45); caps how far the end marker can be dragged past the start
     * marker.
     */
    private int maxDurationSec;

    /**
     * Shared by loading and saving; dismissProgress closes whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Trimmed name chosen in the save dialog, returned under extra "cc".
     */
    private String outputName;
    /**
     * Base directory for saved files, from extra "b".
     */
    private String outputDir;

    /**
     * Pixel velocity of an ongoing fling; updateViews decays it to zero.
     */
    private int flingVelocity;
    /**
     * Handle widths let a marker's handle line up with its pixel position; initViews scales them
     * by density.
     */
    private int startHandleWidth;
    private int endHandleWidth;
    /**
     * While true, scrollToPosition ignores requests and updateViews neither eases nor flings.
     */
    private boolean dragging;
    /**
     * X where the current drag began: waveform coordinates for waveform touches, the marker's
     * reported position for marker drags.
     */
    private float dragStartX;
    /**
     * Marker positions when a marker drag began; each move adds the drag distance to these, not to
     * the current values.
     */
    private int startAtDragBegin;
    private int endAtDragBegin;
    /**
     * Touch-down time; waveformTouchEnd treats a touch shorter than 300 ms as a tap.
     */
    private long touchDownTime;
    /**
     * Scroll offset that updateViews eases scrollOffset toward.
     */
    private int targetOffset;
    /**
     * Current pixel offset of the waveform's left edge.
     */
    private int scrollOffset;
    /**
     * Added to the player's position to get a whole-file time: playStartMs when the player holds
     * only the span's bytes, otherwise 0.
     */
    private int seekOffsetMs;
    /**
     * Playback window in whole-file milliseconds, set by playFrom.
     */
    private int playStartMs;
    private int playEndMs;

    private TextView infoView;
    private ImageButton playButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;

    private TextView durationView;

    /**
     * Polls every 100 ms and rewrites the duration label only when a marker moved. Seconds are
     * rounded to the nearest whole number: a span from 3.2 s to 8.7 s is 5.5 s, plus 0.5 gives 6.
     * Re-posting itself keeps it running until onDestroy removes it.
     */
    private Runnable labelUpdater = new Runnable() {
        public void run(){
            if ((startPos != shownStart) ||
                    (endPos != shownEnd))
            {
                double duration = waveform.pixelsToSeconds(startPos);
                double durationEnd = waveform
                        .pixelsToSeconds(endPos);
                durationView.setText(getResources().getString(
                        R.string.n,
                        (int)(durationEnd - duration + 0.5)));
                shownStart = startPos;
                shownEnd = endPos;
            }
            handler.postDelayed(labelUpdater, 100);
        }
    };

    /**
     * Toggles playback: playFrom pauses if already playing, otherwise plays from the start marker.
     */
    private View.OnClickListener playFromStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playFrom(startPos);
        }
    };

    /**
     * While playing, jumps back 5 s but not before the span start. playStartMs - seekOffsetMs
     * converts that start into the player's own time base, which is 0 when the player holds only
     * the span. When stopped, the button focuses and centers the start marker.
     */
    private View.OnClickListener rewindListener = new View.OnClickListener(){
        public void onClick(View v){
            if (playing) {
                int newPos = player.getCurrentPosition() - 5000;
                if (newPos < playStartMs - seekOffsetMs)
                    newPos = playStartMs - seekOffsetMs;
                player.seekTo(newPos);
            } else {
                startMarker.requestFocus();
                markerFocus(startMarker);
            }
        }
    };

    /**
     * Mirror of rewindListener: while playing, jumps 5 s ahead but not past the span end; when
     * stopped, it focuses the end marker.
     */
    private View.OnClickListener forwardListener = new View.OnClickListener(){
        public void onClick(View v){
            if (playing) {
                int newPos = player.getCurrentPosition() + 5000;
                if (newPos > playEndMs - seekOffsetMs)
                    newPos = playEndMs - seekOffsetMs;
                player.seekTo(newPos);
            } else {
                endMarker.requestFocus();
                markerFocus(endMarker);
            }
        }
    };

    /**
     * While playing, moves the start marker to the playhead, adding seekOffsetMs to turn the
     * player position into whole-file time. Does nothing when stopped.
     */
    private View.OnClickListener markStartListener = new View.OnClickListener(){
        public void onClick(View v){
            if (playing) {
                startPos = waveform.millisecsToPixels(
                        player.getCurrentPosition() + seekOffsetMs);
                updateViews();
            }
        }
    };

    /**
     * Like markStartListener for the end marker, and it also stops playback at the new end.
     */
    private View.OnClickListener markEndListener = new View.OnClickListener(){
        public void onClick(View v){
            if (playing) {
                endPos = waveform.millisecsToPixels(
                        player.getCurrentPosition() + seekOffsetMs);
                updateViews();
                pausePlayback();
            }
        }
    };

    /**
     * Centers the start marker as a user action, which counts as an edit and refreshes the views;
     * scrollToStartMarker below only sets the target.
     */
    private void scrollUserToStartMarker() {
        int posToScrollTo = startPos - (viewWidth / 2);
        userScrollTo(posToScrollTo);
    }

    private void scrollToStartMarker() {
        int posToScrollTo = startPos - (viewWidth / 2);
        scrollToPosition(posToScrollTo);
    }

    private void showError(Exception exception, int message) {
        handleError(exception, getResources().getText(message));
    }

    /**
     * Clamps a pixel position to 0..maxPosition, so -5 becomes 0 and maxPosition + 10 becomes
     * maxPosition.
     */
    private int clampPosition(int p) {
        if (p < 0) {
            p = 0;
        }
        if (p > maxPosition) {
            p = maxPosition;
        }

        return p;
    }

    // Updates the playback position, the scrolling and the marker layout
    private void updateViews() {
        // Locks on the activity, the same lock playFrom and pausePlayback take, so playback state
        // doesn't change in the middle of a layout pass.
        synchronized (this) {
            if (player != null && playing) {
                // Player positions are relative to its data source; adding seekOffsetMs gives
                // whole-file time, and targeting half a view width before it keeps the playhead
                // centered.
                int now = player.getCurrentPosition() + seekOffsetMs;
                int distanceToStart = 0;
                int positionInPixels = waveform.millisecsToPixels(now);
                waveform.setPlayback(positionInPixels);
                distanceToStart = positionInPixels - (viewWidth / 2);

                scrollToPosition(distanceToStart);
                // The player may hold the whole file, so playback is stopped here once it passes
                // the span end.
                if (now >= playEndMs) {
                    pausePlayback();
                }
            }

            if (!dragging) {
                if (flingVelocity != 0) {
                    // Each pass scrolls a thirtieth of the velocity and reduces its size by 80,
                    // snapping to 0 inside ±80. Example: 500 scrolls 16 px and leaves 420, then 14
                    // px leaves 340. Reaching either end of the waveform stops the fling at once.
                    int delta = flingVelocity / 30;
                    flingVelocity = flingVelocity > 80 ? (flingVelocity - 80) :
                            ((flingVelocity < -80) ? (flingVelocity + 80) : 0);

                    scrollOffset += delta;
                    if (scrollOffset + viewWidth / 2 > maxPosition) {
                        scrollOffset = maxPosition - viewWidth / 2;
                        flingVelocity = 0;
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                        flingVelocity = 0;
                    }
                    // Keeps the target equal to the flung offset so the easing branch doesn't pull
                    // the view back once the fling ends.
                    targetOffset = scrollOffset;
                } else {
                    // Eases toward targetOffset by a tenth of the remaining distance, but at least
                    // 1 px. From 100 to 250 it moves 15 px, then 13; at a distance of 7 it moves 1
                    // px per pass.
                    int delta = targetOffset - scrollOffset;
                    scrollOffset += (delta > 10) ? delta / 10 : (delta > 0 ? 1 : (delta < -10 ? delta / 10 : (delta < 0 ? -1 : 0)));
                }
            }

            waveform.setParameters(startPos, endPos, scrollOffset);
            waveform.invalidate();

            // The start marker's x is its position minus the scroll offset and handle width. Once
            // it is wholly left of the view it is hidden with alpha 0 and parked at x 0.
            int startX = startPos - scrollOffset - startHandleWidth;
            if (startX + startMarker.getWidth() >= 0) {
                if (!startMarkerVisible) {
                    // Showing the marker again is posted to the handler and runs on the next
                    // looper turn, not inside this layout pass.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            startMarkerVisible = true;
                            startMarker.setAlpha(255);
                        }
                    }, 0);
                }
            } else {
                if (startMarkerVisible) {
                    startMarker.setAlpha(0);
                    startMarkerVisible = false;
                }
                startX = 0;
            }

            // The end marker is placed by its right edge: its width is subtracted and the handle
            // width added back.
            int endX = endPos - scrollOffset - endMarker.getWidth() + endHandleWidth;
            if (endX + endMarker.getWidth() >= 0) {
                if (!endMarkerVisible) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            endMarkerVisible = true;
                            endMarker.setAlpha(255);
                        }
                    }, 0);
                }
            } else {
                if (endMarkerVisible) {
                    endMarker.setAlpha(0);
                    endMarkerVisible = false;
                }
                endX = 0;
            }
            int startY = markerTopMargin;

            AbsoluteLayout.LayoutParams startLayoutParams = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    startX,
                    startY);

            // The end marker sits at the bottom of the waveform, raised by the bottom margin.
            AbsoluteLayout.LayoutParams endLayoutParams = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    endX,
                    waveform.getMeasuredHeight() - endMarker.getHeight() - markerBottomMargin);

            startMarker.setLayoutParams(startLayoutParams);
            endMarker.setLayoutParams(endLayoutParams);
        }
    }

    /**
     * Treats an output of 512 bytes or less as a failed save: it deletes the file and shows a
     * dialog, and the activity stays open. Otherwise it returns RESULT_OK with extras "aa" (output
     * path), "bb" (span length in ms), "cc" (chosen name) and "a" (input path).
     */
    final void finishWithSavedFile(String outPath, File outFile,
                                   int durationMs)
    {
        if (outFile.length() <= 512) {
            outFile.delete();
            new AlertDialog.Builder(EditSoundActivity.this).setTitle(
                    R.string.soundpicker_i).setMessage(
                    R.string.soundpicker_v).setPositiveButton(
                    android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("aa", outPath);
        intent.putExtra("bb", durationMs);
        intent.putExtra("cc", outputName);
        intent.putExtra("a", inputPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Also called from the loader and save threads. Any Throwable from dismiss is swallowed so
     * those threads still go on to post their results.
     */
    final void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Throwable t) {
        }
    }

    private void updatePlayButton() {
        if (playing) {
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * Runs on the UI thread once loading succeeds. It binds the file to the waveform, resets
     * scroll and drag state, forces a label redraw with -1, and puts the markers at 0 and
     * defaultLengthSec. The end is clamped to the file, so a 30 s default on a 20 s file ends at
     * maxPosition.
     */
    private void onSoundFileReady() {
        waveform.setSoundFile(soundFile);
        waveform.setDensity(density);
        maxPosition = waveform.getMaxPosition();
        shownStart = -1;
        shownEnd = -1;

        dragging = false;
        scrollOffset = 0;
        targetOffset = 0;
        flingVelocity = 0;

        initMarkerPositions();
        if (endPos > maxPosition) {
            endPos = maxPosition;
        }

        // If building the info line throws NullPointerException or ArithmeticException, the error
        // is logged and the line is left empty.
        try {
            fileInfo = soundFile.getFiletype() + ", " +
                    soundFile.getSampleRate() + " Hz, " +
                    soundFile.getAvgBitrate() + " kbps, " +
                    formatDuration(maxPosition) + " " +
                    getResources().getString(R.string.soundpicker_u);
        } catch (NullPointerException e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
            fileInfo = "";
        } catch (ArithmeticException e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
            fileInfo = "";
        }
        infoView.setText(fileInfo);
        updateViews();
    }

    /**
     * Formats seconds with two decimals, rounding half up. For 3.456 the fraction gives 45.6 +
     * 0.5, so 46 and "3.46"; for 2.05 it gives "2.05". When rounding reaches 100, as with 2.996,
     * the whole part is carried and the result is "3.00".
     */
    private static String formatSeconds(double time) {
        int intTime = (int) time;
        int remainder = (int) ((time - intTime) * 100 + .5);

        if (remainder >= 100) {
            intTime++;
            remainder -= 100;
            if (remainder < 10) {
                remainder *= 10;
            }
        }
        return remainder < 10 ? (intTime + ".0" + remainder) : (intTime + "." + remainder);
    }

    /**
     * Converts a pixel position to formatted seconds; returns an empty string until the waveform
     * is initialized.
     */
    private String formatDuration(int pos) {
        if (waveform != null && waveform.isInitialized()) {
            return formatSeconds(waveform.pixelsToSeconds(pos));
        } else {
            return "";
        }
    }

    /**
     * Removes the extension, replaces the listed characters with spaces and title-cases the
     * result. In the class, ",-." is a range that covers comma, hyphen and period.
     */
    public static String titleFromFileName(String fileName) {
        String name = FileUtil.removeExtension(fileName).replaceAll("[_,-.\\(\\)\\{\\}\\/]", " ");
        return StringUtil.toTitleCase(name);
    }

    /**
     * Reads the "_data" column of the first matching row. It returns null when the cursor is null
     * or empty, or when any exception is thrown (which is logged); the cursor is always closed.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Detects the actual audio format from file header bytes.
     * Returns "m4a", "mp3", or null if unrecognized.
     */
    private static String detectAudioFormat(String path) {
        // Fewer than 32 bytes read returns null even if the first bytes would match.
        byte[] header = new byte[32];
        try {
            InputStream is = new FileInputStream(path);
            int read = is.read(header);
            is.close();
            if (read < 32) return null;
            // M4A/AAC/MP4: look for 'ftyp' at offset 4
            if (header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p') {
                return "m4a";
            }
            // MP3: frame sync, 0xFF followed by a byte with the upper four bits set
            if ((header[0] & 0xFF) == 0xFF && (header[1] & 0xF0) == 0xF0) {
                return "mp3";
            }
        } catch (IOException e) {
            // fall back to extension
        }
        return null;
    }

    /**
     * Puts a dot before what FileUtil.getExtension returns, the form used in output names and
     * compared by SaveAudioThread.
     */
    private String getExtension(String path) {
        return "." + FileUtil.getExtension(path);
    }

    /**
     * Maps document Uris to file paths. An external-storage id such as "primary:Music/a.mp3"
     * becomes that relative path under the external storage directory. A media id of the form
     * "type:id" is looked up by _id in MediaStore audio. Downloads documents, other volumes,
     * malformed ids and other authorities give null, so the caller falls back to copying the
     * stream.
     */
    private static String getDocumentPath(Context context, Uri uri)
    {
        final HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();

        // ExternalStorageProvider
        if (isExternalStorageDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");

            if ("primary".equalsIgnoreCase(split[0])) {
                if (split.length == 2) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    logger.logException(new IllegalStateException("Unexpected uri format [" + uri + "]"));
                    return null;
                }
            } else {
                // Only primary external storage is supported
                logger.logException(new IllegalStateException("Non primary external storage ["+uri+"]. Returning null file name"));
                return null;
            }
        }
        // DownloadsProvider
        else if (isDownloadsDocument(uri)) {
            return null;
        }
        // MediaProvider
        else if (isMediaDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");

            if (split.length != 2) {
                logger.logException(new IllegalStateException("Unexpected uri format [" + uri + "]"));
                return null;
            }

            return getDataColumn(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?" , new String[]{ split[1] });

        }

        return null;
    }

    /**
     * Reads MediaStore's DATA column ("_data") for the Uri. A security exception, a missing
     * cursor, a missing column or an empty result each log and return null; a null path is logged
     * and returned as null.
     */
    private static String getMediaPath(Context context, Uri uri) {
        final HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Video.Media.DATA };
            cursor = context.getContentResolver().query(uri,  proj, null, null, null);
        } catch (SecurityException se) {
            logger.logException(new IllegalStateException("SecurityException on getting cursor for: "+uri.toString(),se));
            return null;
        }

        try {
            if (cursor == null) {
                logger.logException(new IllegalStateException("could not get cursor for: "+uri.toString()));
                return null;
            }
            int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            if (column_index == -1) {
                logger.logException(new IllegalStateException("could not get column index for: "+ MediaStore.Video.Media.DATA));
                return null;
            }
            if (!cursor.moveToFirst()) {
                logger.logException(new IllegalStateException("could not move to first"));
                return null;
            }
            String path = cursor.getString(column_index);
            if (path == null) {
                logger.logException(new IllegalStateException("got null filename from sound uri: "+uri));
            }
            return path;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * First tries to find a real file path: on KitKat and later, document Uris go through
     * getDocumentPath and others through getMediaPath. If that fails, the content is copied into
     * the external cache as "<current millis>.<ext>". Any exception is logged and gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {

        HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                path = getDocumentPath(context, uri);
            }  else {
                path = getMediaPath(context, uri);
            }
        } else {
            path = getMediaPath(context, uri);
        }
        if (path != null) {
            return path;
        }

        try {
            ContentResolver cr = context.getContentResolver();
            InputStream in = cr.openInputStream(uri);

            // Without an external cache directory the stream is closed and the thrown exception is
            // caught below, so the result is null.
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                in.close();
                throw new FileNotFoundException("No external cache dir available");
            }
            String cacheDirPath = cacheDir.getAbsolutePath();

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = cr.getType(uri);
            String extension = mime.getExtensionFromMimeType(type);

            // Accepts "mp3" or "m4a", or a known MIME type that has no mapped extension, which
            // then falls back to "mp3". A null type with no extension, or any other extension, is
            // rejected.
            if ((type != null && extension == null)
                    || "mp3".equals(extension)
                    || "m4a".equals(extension)) {
                if (extension == null) {
                    logger.logException(new IllegalStateException("Proceeding with import although couldn't get " +
                            "extension from sound uri [" + uri + "]. Mime type [" +type +"]"));
                    extension = "mp3";
                }
                long timestamp = System.currentTimeMillis();
                String outputPath = FileUtil.joinPaths(cacheDirPath, timestamp + "." + extension);
                FileUtil.writeStreamToPath(in, outputPath);
                File inputFile = new File(outputPath);

                // Detect actual format from file data so the output extension matches the content
                String detectedExt = detectAudioFormat(outputPath);
                if (detectedExt != null && !detectedExt.equalsIgnoreCase(extension)) {
                    File correctedFile = new File(FileUtil.joinPaths(cacheDirPath, timestamp + "." + detectedExt));
                    FileUtil.copyFile(inputFile, correctedFile);
                    inputFile.delete();
                    inputFile = correctedFile;
                }
                return inputFile.getAbsolutePath();
            } else {
                logger.logException(new IllegalStateException("Invalid uri ["+uri+"]. Mime type ["+type+"]. Extension ["+extension+"]"));
                in.close();
                return null;
            }
        } catch (Exception e) {
            logger.logException(e);
            return null;
        }
    }


    /**
     * Records the error type as a logged key-value pair, then goes through handleError.
     */
    final void reportLoadError(CharSequence type, CharSequence message, Throwable t) {
        HandledExceptionLoggerFactory.getLogger().logKeyValue("ErrorSoundActivity error", String.valueOf(type));
        handleError(t, message);
    }

    /**
     * With a Throwable it uses one title, logs the error and sets RESULT_CANCELED with "eoeo" true
     * and the input path; without one it uses another title and leaves the result unchanged. It
     * then finishes at once when finishOnSave is set, or else shows a non-cancelable dialog whose
     * OK button finishes.
     */
    private void handleError(Throwable t, CharSequence message) {
        CharSequence cm;
        if (t != null) {
            cm = getResources().getText(R.string.soundpicker_i);
            HandledExceptionLoggerFactory.getLogger().logException(t);
            Intent intent = new Intent();
            intent.putExtra("eoeo", true);
            intent.putExtra("a", inputPath);
            setResult(RESULT_CANCELED, intent);
        } else {
            cm = getResources().getText(R.string.soundpicker_j);
        }

        if (finishOnSave) {
            finish();
        } else {
            new AlertDialog.Builder(EditSoundActivity.this)
                    .setTitle(cm)
                    .setMessage(message)
                    .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Works when the player is null or already paused, so the completion listener, the end-of-span
     * check and the button toggle can all call it. -1 clears the waveform's playhead.
     */
    private void pausePlayback() {
        synchronized (this) {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
            waveform.setPlayback(-1);
            playing = false;
            updatePlayButton();
        }
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

////////////////////////////////////////////////////////////////
// Internal methods
////////////////////////////////////////////////////////////////

    /**
     * Loads the input audio file, showing a progress dialog meanwhile.
     */
    private void startLoading() {
        // The extension and song title are read here; the title later becomes the default save
        // name.
        inputFile = new File(inputPath);
        fileExtension = getExtension(inputPath);
        SongMetadataReader metadataReader = new SongMetadataReader(
                this, inputPath);
        songTitle = metadataReader.title;

        lastProgressUpdate = System.currentTimeMillis();
        keepLoading = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.soundpicker_s);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                keepLoading = false;
            }
        });
        progressDialog.show();

        // Updates the progress bar at most every 100 ms; returning keepLoading lets a cancelled
        // dialog stop the parse.
        final CheapSoundFile.ProgressListener listener =
                new CheapSoundFile.ProgressListener() {
                    public boolean onProgress(double fractionComplete) {
                        long now = System.currentTimeMillis();
                        if (now - lastProgressUpdate > 100) {
                            progressDialog.setProgress(
                                    (int)(progressDialog.getMax() * fractionComplete));
                            lastProgressUpdate = now;
                        }
                        return keepLoading;
                    }
                };

        // Reset before the player thread starts; that thread writes the real result.
        seekable = false;
        // Prepare the MediaPlayer in a background thread
        new Thread() {
            public void run() {
                // Check whether the system MediaPlayer can seek within files.
                seekable = SeekTest.isSeekable(
                        EditSoundActivity.this,
                        EditSoundActivity.this.getPreferences(Context.MODE_PRIVATE));

                // The player is published to the field only after prepare succeeds. On IOException
                // it is released and the error is reported on the UI thread.
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(inputFile.getAbsolutePath());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepare();
                    player = mediaPlayer;
                } catch (final IOException e) {
                    mediaPlayer.release();
                    handler.post(new Runnable() {
                        public void run() {
                            reportLoadError("ReadError", getResources().getText(R.string.soundpicker_l), e);
                        }
                    });
                }
            }
        }.start();

        // Load the sound file in a background thread
        new Thread() {
            public void run() {
                try {
                    soundFile = CheapSoundFile.create(
                            inputFile.getAbsolutePath(), listener);

                    // A null result means the format isn't supported. The message names the last
                    // dot-separated part of the lower-cased file name, so "clip.OGG" reports
                    // "ogg"; a name with no dot gets a different message.
                    if (soundFile == null) {
                        dismissProgress();
                        String[] components = inputFile.getName().toLowerCase().split("\\.");
                        final CharSequence unsupportedMessage =
                                (components.length < 2) ? getResources().getString(
                                        R.string.soundpicker_p) : (getResources()
                                        .getString(R.string.soundpicker_k)
                                        + " " + components[components.length - 1]);
                        handler.post(new Runnable() {
                            public void run() {
                                reportLoadError("UnsupportedExtension", unsupportedMessage, new Exception());
                            }
                        });
                        return;
                    }
                } catch (final Exception e) {
                    dismissProgress();
                    e.printStackTrace();

                    handler.post(new Runnable() {
                        public void run() {
                            infoView.setText(e.toString());
                            reportLoadError("ReadError", getResources().getText(R.string.soundpicker_l), e);
                        }
                    });
                    return;
                }
                dismissProgress();
                // If the user cancelled, the activity finishes instead of showing the file.
                if (keepLoading) {
                    handler.post(new Runnable() {
                        public void run() {
                            onSoundFileReady();
                        }
                    });
                } else {
                    finish();
                }
            }
        }.start();
    }

    /**
     * Display the sound file into UI and attach some button listeners.
     */
    private void initViews() {
        // Handle widths and margins scale with screen density; at density 2 the start and end
        // handles are 92 and 96 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        startHandleWidth = (int)(46 * density);
        endHandleWidth = (int)(48 * density);
        markerTopMargin = (int)(10 * density);
        markerBottomMargin = (int)(10 * density);

        durationView = (TextView) findViewById(R.id.e);
        playButton = (ImageButton) findViewById(R.id.w);
        playButton.setOnClickListener(playFromStartListener);
        rewindButton = (ImageButton) findViewById(R.id.y);
        rewindButton.setOnClickListener(rewindListener);
        forwardButton = (ImageButton) findViewById(R.id.g);
        forwardButton.setOnClickListener(forwardListener);

        findViewById(R.id.k).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDialog();
            }
        });

        findViewById(R.id.c).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updatePlayButton();

        waveform = (WaveformView) findViewById(R.id.M);
        waveform.setListener(this);

        infoView = (TextView) findViewById(R.id.l);
        infoView.setText(fileInfo);

        maxPosition = 0;
        shownStart = -1;
        shownEnd = -1;

        // Binds an already loaded file to the waveform if it doesn't have one yet; on a fresh
        // start soundFile is still null and onSoundFileReady does this later.
        if (soundFile != null && !waveform.hasSoundFile()) {
            waveform.setSoundFile(soundFile);
            waveform.setDensity(density);
            maxPosition = waveform.getMaxPosition();
        }

        startMarker = (MarkerView) findViewById(R.id.K);
        startMarker.setListener(this);
        startMarker.setAlpha(255);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = (MarkerView) findViewById(R.id.f);
        endMarker.setListener(this);
        endMarker.setAlpha(255);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        updateViews();
    }

    /**
     * Joins the base path with "imported_", 8 random digits and the extension, for example
     * "imported_04718263.mp3".
     */
    public static String newOutputPath(String outputBasePath, String fileExtension) {
        String tmpId = StringGenerator.generateRandom(StringGenerator.AlphaBet.DIGITS, 8);
        return FileUtil.joinPaths(outputBasePath, "imported_" + tmpId + fileExtension);
    }

    /**
     * Acts as a toggle, since a second call while playing only pauses. The end point depends on
     * where playback starts: before the start marker it plays up to that marker, past the end
     * marker it plays to the end of the file, otherwise it plays to the end marker.
     */
    private void playFrom(int startPosition) {
        synchronized (this) {
            if (playing) {
                pausePlayback();
                return;
            }
            if (player == null) {
                // Not initialized yet
                return;
            }

            try {
                playStartMs = waveform.pixelsToMillisecs(startPosition);
                if (startPosition < startPos) {
                    playEndMs = waveform.pixelsToMillisecs(startPos);
                } else if (startPosition > endPos) {
                    playEndMs = waveform.pixelsToMillisecs(maxPosition);
                } else {
                    playEndMs = waveform.pixelsToMillisecs(endPos);
                }
                seekOffsetMs = 0;

                double startTimeSeconds = playStartMs * 0.001;
                double endTimeSeconds = playEndMs * 0.001;
                int startByteSeek = waveform.secondsToFrames(startTimeSeconds);
                int endByteSeek = waveform.secondsToFrames(endTimeSeconds);
                int startByte = soundFile.getByteOffsetForFrame(startByteSeek);
                int endByte = soundFile.getByteOffsetForFrame(endByteSeek);
                // When seeking is supported and both byte offsets are known, the player gets only
                // the span's byte range, so its position 0 is playStartMs. If that fails, it falls
                // back to the whole file with offset 0.
                if (seekable && startByte >= 0 && endByte >= 0) {
                    FileInputStream input = null;
                    try {
                        player.reset();
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        input = new FileInputStream(inputFile.getAbsolutePath());
                        player.setDataSource(input.getFD(), startByte, endByte - startByte);
                        player.prepare();
                        seekOffsetMs = playStartMs;
                    } catch (Exception e) {
                        Log.logError(TAG, "Exception trying to play file subset", e);
                        player.reset();
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.setDataSource(inputFile.getAbsolutePath());
                        player.prepare();
                        seekOffsetMs = 0;
                    } finally {
                        if (input != null) {
                            input.close();
                        }
                    }
                }
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        synchronized (this) {
                            pausePlayback();
                        }
                    }
                });
                playing = true;
                // Only a player holding the whole file needs seeking to the start; a byte-range
                // player already begins there.
                if (seekOffsetMs == 0) {
                    player.seekTo(playStartMs);
                }
                player.start();
                updateViews();
                updatePlayButton();
            } catch (Exception e) {
                showError(e, R.string.soundpicker_r);
            }
        }
    }

    /**
     * Pauses playback, then opens the name dialog. The chosen name comes back in a Message whose
     * handler calls startSaving on the thread that created the Handler.
     */
    private void showSaveDialog() {
        if (playing) {
            pausePlayback();
        }

        final Message message = Message.obtain(new Handler() {
            public void handleMessage(Message msg) {
                CharSequence name = ((CharSequence)msg.obj);
                startSaving(name.toString());
            }
        });

        String defaultName = titleFromFileName(songTitle);
        FileSaveDialog dlog = new com.fenrivex.FileSaveDialog(
                EditSoundActivity.this, getResources(),
                defaultName, message);
        dlog.show();
    }

    /**
     * Places the markers at 0 s and defaultLengthSec, converted to pixels by the waveform.
     */
    private void initMarkerPositions() {
        startPos = waveform.secondsToPixelsForDuration(0);
        endPos = waveform.secondsToPixelsForDuration(defaultLengthSec);
    }

    /**
     * Crops the start-end interval into a new file in the output directory. The chosen name is kept in
     * {@link #outputName}; when the saving thread is done it calls finishWithSavedFile().
     */
    private void startSaving(String outputName) {

        String outputPath = newOutputPath(outputDir, fileExtension);

        this.outputName = outputName.trim();
        // Pixel positions are converted to seconds here, at the current zoom.
        double startTimeSec = this.waveform.pixelsToSeconds(startPos);
        double endTimeSec = this.waveform.pixelsToSeconds(endPos);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.soundpicker_t);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Times are passed in whole milliseconds. Start 12.3456 s and end 42.0 s give a start of
        // 12345 (truncated) and a duration of 29654.4 + 0.5, truncated to 29654.
        final SaveAudioThread saveAudioThread = new SaveAudioThread(
                EditSoundActivity.this, outputPath,
                (int)(1000 * startTimeSec), (int)(1000 * (endTimeSec - startTimeSec) + 0.5));
        saveAudioThread.start();
    }

    /**
     * Builds the Intent that starts this activity. Its extra keys match those read in onCreate:
     * "a" input Uri, "b" output directory, "c" maximum length, "d" default length, "qfe"
     * finish-on-save. The constructor also sets the read-grant flag.
     */
    public static class IntentBuilder {
        private Intent intent;
        public IntentBuilder(Context context) {
            intent = new Intent(context, EditSoundActivity.class);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        public Intent build() {
            return intent;
        }

        IntentBuilder setDefaultLength(int seconds) {
            intent.putExtra("d", seconds);
            return this;
        }

        IntentBuilder setMaxLength(int seconds) {
            intent.putExtra("c", seconds);
            return this;
        }

        public IntentBuilder setOutputDir(String outputDir) {
            intent.putExtra("b", outputDir);
            return this;
        }

        IntentBuilder setFinishOnSave(boolean finishOnSave) {
            intent.putExtra("qfe", finishOnSave);
            return this;
        }

        public IntentBuilder setInputUri(Uri inputUri) {
            intent.putExtra("a", inputUri);
            return this;
        }
    }

    /**
     * Scrolls on behalf of the user; the first such scroll sends a single analytics event.
     */
    private void userScrollTo(int posToScrollTo) {
        scrollToPosition(posToScrollTo);
        if (!edited) {
            AnalyticsFactory.getAnalytics().trackUserEvent("editSoundActivity_userEdit");
            edited = true;
        }
        updateViews();
    }

    private void scrollUserToEndMarker(){
        int posToScrollTo = endPos - (viewWidth / 2);
        userScrollTo(posToScrollTo);
    }

    private void scrollToEndMarker(){
        int posToScrollTo = endPos - (viewWidth / 2);
        scrollToPosition(posToScrollTo);
    }

    /**
     * Ignored while dragging. Clamps the target so the view center doesn't pass maxPosition and
     * the offset doesn't go below 0: with maxPosition 1000 and width 400, the largest target is
     * 800.
     */
    private void scrollToPosition(int position) {
        if (dragging) {
            return;
        }
        targetOffset = position;

        if (targetOffset + viewWidth / 2 > maxPosition) {
            targetOffset = maxPosition - viewWidth / 2;
        }
        if (targetOffset < 0) {
            targetOffset = 0;
        }
    }

    //
    // WaveformListener
    //
    /**
     * Called when the user starts interacting with the waveform.
     */
    @Override
    public void waveformTouchStart(float x) {
        // Stores the drag origin and stops any fling; touchDownTime lets touch end tell a tap from
        // a drag.
        dragging = true;
        dragStartX = x;
        touchDragStartPos = scrollOffset;
        flingVelocity = 0;
        touchDownTime = System.currentTimeMillis();
    }

    /**
     * Called when the user is moving the selector.
     */
    @Override
    public void waveformTouchMove(float deltaX) {
        // The argument is the current finger x. The offset is the starting offset plus how far the
        // finger moved left, so moving 50 px left scrolls 50 px right.
        scrollOffset = clampPosition((int)(touchDragStartPos + (dragStartX - deltaX)));
        updateViews();
    }

    /**
     * Called when the user ends interacting with the waveform.
     */
    @Override
    public void waveformTouchEnd() {
        // A touch shorter than 300 ms is a tap. While playing, it seeks to the tapped time if that
        // lies in the window, converted to player time by subtracting seekOffsetMs, and otherwise
        // pauses. When stopped, it plays from the tapped pixel.
        dragging = false;

        targetOffset = scrollOffset;

        long waitTime = System.currentTimeMillis() - touchDownTime;
        if (waitTime < 300) {
            if (playing) {
                int seekMs = waveform.pixelsToMillisecs(
                        (int) (dragStartX + scrollOffset));
                if (seekMs >= playStartMs && seekMs < playEndMs) {
                    player.seekTo(seekMs - seekOffsetMs);
                } else {
                    pausePlayback();
                }
            } else {
                playFrom((int) (dragStartX + scrollOffset));
            }
        }
    }

    /**
     * Called when the user has done a fling.
     *
     * @param xVelocity velocity
     */
    @Override
    public void waveformFling(float xVelocity) {
        // The velocity is negated because a finger moving right must move the view toward earlier
        // positions.
        dragging = false;
        targetOffset = scrollOffset;
        flingVelocity = (int)(-xVelocity);
        updateViews();
    }

    /**
     * Ends marker scrolling and refreshes the views.
     */
    @Override
    public void onWaveformZoomEnd() {
        scrolling = false;
        updateViews();
    }

    /**
     * Called when the waveform is drawn.
     */
    @Override
    public void waveformDraw() {
        // Each draw calls updateViews again while easing, playing or flinging; updateViews
        // invalidates the waveform, so this keeps the animation going until all three settle.
        viewWidth = waveform.getMeasuredWidth();
        if (targetOffset != scrollOffset && !scrolling) {
            updateViews();
        } else if (playing) {
            updateViews();
        } else if (flingVelocity != 0) {
            updateViews();
        }
    }

    /**
     * Zooms the waveform in and takes over its positions.
     */
    @Override
    public void onZoomIn() {
        // The waveform recomputes marker, bound and offset positions at the new scale; these copy
        // them back so all pixel values match the new zoom.
        waveform.zoomIn();
        startPos = waveform.getStart();
        endPos = waveform.getEnd();
        maxPosition = waveform.getMaxPosition();
        targetOffset = scrollOffset = waveform.getOffset();
        updateViews();
    }

    /**
     * Zooms the waveform out and takes over its positions.
     */
    @Override
    public void onZoomOut() {
        waveform.zoomOut();
        startPos = waveform.getStart();
        endPos = waveform.getEnd();
        maxPosition = waveform.getMaxPosition();
        targetOffset = scrollOffset = waveform.getOffset();
        updateViews();
    }

    /**
     * Called when the user moves a marker back by some steps.
     */
    @Override
    public void markerMoveBack(MarkerView marker, int offset) {
        // Moving the start marker back moves the whole span; for example start 100, end 300 and
        // offset 20 give 80 and 280, unless clamping at 0 changes it. Moving the end marker moves
        // only the end, or both markers when they coincide.
        scrolling = true;
        if (marker == startMarker) {
            int n = startPos;
            startPos = clampPosition(startPos - offset);
            endPos = clampPosition(endPos - (n - startPos));
            scrollUserToStartMarker();
        }
        if (marker == endMarker) {
            if (endPos == startPos) {
                endPos = startPos = clampPosition(startPos - offset);
            } else {
                endPos = clampPosition(endPos - offset);
            }
            scrollUserToEndMarker();
        }
        updateViews();
    }

    /**
     * Called when the user advances a marker by some steps.
     */
    @Override
    public void markerMoveForward(MarkerView marker, int offset) {
        // Moving the start marker forward shifts the end by the same amount, but the end is
        // clamped separately: start 100, end 300, offset 20 and maxPosition 310 give 120 and 310,
        // so the span shrinks.
        scrolling = true;
        if (marker == startMarker) {
            int n = startPos;
            startPos += offset;
            if (startPos > maxPosition) {
                startPos = maxPosition;
            }
            endPos += (startPos - n);
            if (endPos > maxPosition) {
                endPos = maxPosition;
            }
            scrollUserToStartMarker();
        }
        if (marker == endMarker) {
            endPos += offset;
            if (endPos > maxPosition) {
                endPos = maxPosition;
            }
            scrollUserToEndMarker();
        }
        updateViews();
    }

////////////////////////////////////////////////////////////////
// Lifecycle methods
////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle icicle)
    {
        // If the path can't be resolved, the error is shown and onCreate returns before the views,
        // loader and label updater are set up.
        super.onCreate(icicle);
        setContentView(R.layout.soundpicker_a);

        finishOnSave = getIntent().getBooleanExtra("qfe", false);

        player = null;
        playing = false;

        Log.mustBeTrue(getIntent() != null);
        Uri sourceUri = getIntent().getParcelableExtra("a");
        Log.mustBeTrue(sourceUri != null);

        outputDir = getIntent().getStringExtra("b");
        Log.mustBeTrueWithMessage(outputDir != null, "Output base dir must be set when calling this activity");

        inputPath = getPathFromUri(this, sourceUri);

        if (inputPath == null) {
            showError(new IllegalStateException("File name is null, nothing we can do here"), R.string.soundpicker_l);
            return;
        }
        // The length notice is shown only for a maximum from 1 to 60 seconds.
        maxDurationSec = getIntent().getIntExtra("c", 45);
        TextView tooLongSound = (TextView) findViewById(R.id.m);
        if (maxDurationSec > 0 && maxDurationSec <= 60) {
            tooLongSound.setText(getResources().getString(R.string.o, maxDurationSec));
            tooLongSound.setVisibility(View.VISIBLE);
        } else {
            tooLongSound.setVisibility(View.GONE);
        }

        defaultLengthSec = getIntent().getIntExtra("d", 30);

        // Show a banner for Video Collage Maker that suggests download Slideshow Maker too!
        View promoSlideshowMakerButton = findViewById(R.id.G);
        // The promotional button is shown only in portrait when the running app is a particular
        // one and another particular app isn't installed.
        if (IxnerenAppInfo.getCurrentApp(this) == IxnerenAppInfo.VIDEO_COLLAGE_MAKER &&
                !IxnerenAppInfo.isInstalled(this, IxnerenAppInfo.SLIDESHOW_MAKER) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            promoSlideshowMakerButton.setVisibility(View.VISIBLE);
            promoSlideshowMakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidUtil.openAppInStore(EditSoundActivity.this,
                            CommonAnalyticsConstants.ReferrerSource.EDIT_SOUND, IxnerenAppInfo.SLIDESHOW_MAKER.getPackageName());
                }
            });
        } else {
            promoSlideshowMakerButton.setVisibility(View.GONE);
        }

        soundFile = null;
        scrolling = false;

        handler = new Handler();

        // The views come first because the loader threads post callbacks that use them.
        initViews();
        startLoading();
        edited = false;

        AnalyticsFactory.getAnalytics().startSession(this);
        handler.postDelayed(labelUpdater, 100);
    }

    @Override
    protected void onDestroy() {
        // Stops the label loop and frees the player. Setting the field to null makes the null
        // checks in playFrom and pausePlayback skip it afterwards.
        if (handler != null) {
            handler.removeCallbacks(labelUpdater);
        }
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (player != null) {
            player.release();
        }
        player = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scrolls to the given marker and refreshes the views shortly after.
     */
    @Override
    public void markerFocus(MarkerView marker){
        scrolling = false;

        if (marker == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }

        handler.postDelayed(new Runnable() {
            public void run() {
                updateViews();
            }
        }, 100);
    }

    @Override
    public void markerEnter(MarkerView marker){}

    @Override
    public void markerKeyUp(){}

    /**
     * Called when the user starts dragging a marker.
     */
    @Override
    public void markerTouchStart(MarkerView marker, float pos) {
        // Records the drag origin and both marker positions; markerTouchMove measures from these.
        dragging = true;
        dragStartX = pos;
        startAtDragBegin = startPos;
        endAtDragBegin = endPos;
    }

    /**
     * Called when the user is moving the marker.
     */
    @Override
    public void markerTouchMove(MarkerView marker, float pos) {
        // Dragging the start marker moves the whole span. Dragging the end marker moves only the
        // end, held between the start and the start plus maxDurationSec in pixels: if the start is
        // at 100 px and 45 s is 900 px, the end can't pass 1000.
        float delta = pos - dragStartX;

        if (marker == startMarker) {
            startPos = clampPosition((int)(startAtDragBegin + delta));
            endPos = clampPosition((int)(endAtDragBegin + delta));
        } else {
            endPos = clampPosition((int)(endAtDragBegin + delta));
            if (endPos < startPos) {
                endPos = startPos;
            }
            int maxEnd = startPos + waveform.secondsToPixelsForDuration(maxDurationSec);
            if (endPos > maxEnd) {
                endPos = maxEnd;
            }
        }

        updateViews();
    }

    /**
     * Called when the user release a marker.
     */
    @Override
    public void markerTouchEnd(MarkerView marker) {
        // Ends the drag and centers the released marker as a user edit.
        dragging = false;
        if (marker == startMarker) {
            scrollUserToStartMarker();
        } else {
            scrollUserToEndMarker();
        }
    }
}
