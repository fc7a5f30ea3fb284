/*
 * Builds the face database once, in the background, as a one-off dispatcher job. onStartJob checks
 * in turn for storage read permission, for a FaceDatabase that has no file yet, for a detector
 * that supports FACE_RECTS_ONLY mode and for reachable external storage, and returns false at the
 * first that fails. Otherwise it starts a worker thread and returns true, so the job counts as
 * running until that thread calls jobFinished. The thread uses a marker file and a
 * SharedPreferences counter to limit restarts after interrupted runs. It reads every MediaStore
 * image row, newest first, runs FaceDatabaseHelper on each for up to three minutes, then saves the
 * database.
 */
package com.ixneren.facedetection;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.ixneren.common.Benchmark;
import com.ixneren.common.FileUtil;
import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreateFaceDbService extends JobService {

    private static final String TAG = CreateFaceDbService.class.getSimpleName();
    /**
     * Key, in the "cndf" preferences, of a counter that is bumped each time a run starts while the
     * marker file is still present.
     */
    private static final String ATTEMPTS_PREF_KEY = "nt";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.noOp();

        // Returning false tells the dispatcher there is no pending work, so no thread is started
        // and jobFinished is not needed.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false; // done.
        }

        final FaceDatabase db = FaceDatabase.getInstance();

        // isReady is false once the database file exists or when init never set a path, so an
        // existing database is not rebuilt here.
        if (!db.isReady()) {
            new StringBuilder().append("Can't initialize FaceDb. Already existing? [").append(db.hasData()).append("]");
            return false;
        }

        final FaceRectsDetector rectsDetector = FaceRectsDetectorFactory.getInstance(this);
        if (rectsDetector == null || !rectsDetector.isModeOperational(FaceRectsDetector.Mode.FACE_RECTS_ONLY)) {
            return false;
        }

        final File externalDir;
        // Kept in a final local because the worker thread below captures it.
        externalDir = getExternalFilesDir(null);

        if (externalDir == null) {
            Log.logWarning(TAG, "Can't access external memory right now, can't create FaceDB. good bye");
            return false;
        }

        // All scanning and saving happen on this thread so that onStartJob can return at once; the
        // thread owns the detector and must end the job itself.
        final Thread thread = new Thread() {

            @Override
            public void run() {
                // Marker file, separate from the database file, that exists only while a scan is
                // in progress.
                final String dbFileName = "cdbf";
                final String dbPath = FileUtil.joinPaths(externalDir.getAbsolutePath(), dbFileName);

                File dbFile = new File(dbPath);

                // the marker file is left behind only if a previous run did not finish
                boolean fileExists = dbFile.exists();
                if (fileExists) {
                    SharedPreferences sharedPreferences = getSharedPreferences("cndf", Context.MODE_PRIVATE);
                    // Worked example: the first leftover marker reads the default 1 and stores 2,
                    // the next stores 3, and the third finds 3 > 2 and gives up, so at most two
                    // runs start after an interrupted one.
                    int attempts = sharedPreferences.getInt(ATTEMPTS_PREF_KEY, 1);

                    if (attempts > 2) {
                        Log.logTrace(TAG, "Too many failures creating db, not trying again.");
                        HandledExceptionLoggerFactory.getLogger().logMessage("Too many failures creating db, not trying again.");
                        // This early return happens before the try block, so the detector release
                        // and jobFinished that finally would do must be done here.
                        rectsDetector.release();
                        jobFinished(jobParameters, false);
                        return;
                    }

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(ATTEMPTS_PREF_KEY, attempts + 1);
                    editor.apply();
                }



                Benchmark benchmark = Benchmark.start("detection");
                int numProcessed = 0;
                int numFoundFaceImages = 0;
                PowerManager.WakeLock db_detect_WakeLock = null;

                Cursor cursor = null;
                try {
                    final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    db_detect_WakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "faceDbWakeLock");
                    // The 183000 ms timeout is three seconds past the 180000 ms scan cap, so the
                    // lock lapses on its own even if the release in finally is never reached.
                    db_detect_WakeLock.acquire(3 * 60000 + 3000); // 3 minutes of processing plus a few seconds

                    // The marker is created before any scanning, so a process killed mid-scan
                    // leaves it for the next run to count; an IOException here skips the scan and
                    // the save.
                    dbFile.createNewFile();

                    final String[] mediaStoreColumns = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION};

                    // No selection, so every external image is returned, sorted by DATE_TAKEN
                    // descending so that a scan cut short by the time cap has covered the newest
                    // photos.
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStoreColumns, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {

                            // column indices
                            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                            if (idColumn == -1) {
                                throw new IllegalArgumentException("MediaStore has no _ID column");
                            }
                            int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                            int orientationColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
                            // Only checks that the bucket column exists; a missing column throws
                            // IllegalArgumentException, which the catch below logs, and the save
                            // is skipped.
                            cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

                            // Taken before the rows are read, so the three-minute cap covers both
                            // reading the cursor and detection.
                            long beganTime = System.currentTimeMillis();

                            // read everything first and close the cursor, then process the items
                            List<MediaImageInfo> mediaItems = new ArrayList<>();
                            // All rows are copied into memory first so the cursor is not held open
                            // during the slow per-image detection.
                            while (!cursor.isAfterLast()) {
                                MediaImageInfo mii = new MediaImageInfo();

                                mii.mediaId = cursor.getLong(idColumn);
                                mii.path = cursor.getString(pathColumn);
                                mii.orientation = cursor.getInt(orientationColumn);


                                mediaItems.add(mii);
                                cursor.moveToNext();
                            }
                            cursor.close();
                            // Set to null so that finally does not close it a second time.
                            cursor = null;

                            // we have a cap of 3 minutes.
                            long batchBeginTime = 0;


                            for (MediaImageInfo mediaImageInfo : mediaItems) {
                                long now = System.currentTimeMillis();
                                long timeSpentSoFar = now - beganTime;

                                //3 minutes
                                if (timeSpentSoFar > 3 * 60 * 1000) {
                                    Log.logTrace(TAG, "Stopping face db scan after too long time. Scanned " + numProcessed + " images");
                                    break;
                                }

                                // Returns true when faces were found in this image, which only
                                // affects the counters here.
                                boolean didFindFaces = FaceDatabaseHelper.detectFacesInThumbnail(
                                        CreateFaceDbService.this,
                                        mediaImageInfo.mediaId,
                                        mediaImageInfo.path,
                                        mediaImageInfo.orientation,
                                        db,
                                        rectsDetector);
                                if (didFindFaces) {
                                    numFoundFaceImages++;
                                }
                                numProcessed++;

                                // True after images 1, 31, 61 and so on; at image 1 batchBeginTime
                                // is still 0, so batchTook is empty, and at 31 it covers the time
                                // since image 1.
                                if ((numProcessed - 1) % 30 == 0) {
                                    long batchEndTime = System.currentTimeMillis();
                                    String batchTook = batchBeginTime == 0 ? "" : " batch took: " + TimeUtil.formatShort(Locale.US, batchEndTime - batchBeginTime);

                                    new StringBuilder().append("Processed ").append(numProcessed).append(", found ").append(numFoundFaceImages).append(" photos with faces in them.").append(batchTook);
                                    batchBeginTime = batchEndTime;
                                }
                            }


                        } else {
                            // A return inside the try still runs finally, so an empty result also
                            // deletes the marker, releases the detector and finishes the job.
                            return;
                        }

                    } else {
                        return;
                    }

                    // Reached only when the scan ends normally or on the time cap; a column error
                    // or an IOException skips the save.
                    db.saveToDisk();

                } catch (IllegalArgumentException e) {
                    Log.logError(TAG, "Can't get expected column index", e);

                } catch (IOException e) {
                    Log.logError(TAG, "failed saving face db:", e);

                } finally {

                    // The marker is deleted on every exit from the try, so it survives only when
                    // the process dies mid-scan.
                    dbFile.delete();

                    // isHeld guards against the timeout having already released the lock, and
                    // release can still throw if the lock lapses between the two calls.
                    if (db_detect_WakeLock != null && db_detect_WakeLock.isHeld()) {
                        try {
                            db_detect_WakeLock.release();
                        } catch (RuntimeException e) {
                            Log.logTrace(TAG, "lock already released");
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (rectsDetector != null) {
                        rectsDetector.release();
                    }

                    new StringBuilder().append("Done. processed ").append(numProcessed).append(", found ").append(numFoundFaceImages).append(" photos with faces in them. took: ").append(benchmark.stop().toString());
                    // The job was reported as running when onStartJob returned true.
                    jobFinished(jobParameters, false);
                }
            }
        };
        thread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to reschedule; the worker thread is not told to
        // stop and keeps running until it finishes on its own.
        return false;
    }


    /**
     * Holds the three values copied from each cursor row, so the cursor can be closed before
     * detection starts.
     */
    private static class MediaImageInfo {
        long mediaId;
        String path;
        int orientation;
    }
}
