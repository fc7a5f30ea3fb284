/*
 * Keeps one persistent map, keyed by the hashCode of a photo's path, that holds either a has-faces
 * flag or a list of face areas, depending on the Type passed to init. init (or initExistence) must
 * run first; it sets the static type and a file path under external storage, and getInstance then
 * builds the single instance, which creates only the map for that type. Every other method picks
 * the map by the same static type. scheduleBuild queues CreateFaceDbService when that map's file
 * is missing, and rebuildIfInvalid loads the file, scheduling a build if loading fails. Entry
 * reads and writes synchronize on the instance.
 */
package com.ixneren.facedetection;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.ixneren.common.FileUtil;
import com.ixneren.common.PersistentHashMap;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.ImageAreaOfInterest;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FaceDatabase {

    /**
     * Persistent database, keyed by the hash of a photo's path, of which photos have faces in them
     * (or of the face areas found). It is built by CreateFaceDbService and saved to external storage.
     */

    public enum Type {
        /**
         * Each mode has its own file name, so switching the type at init points the database at a
         * different file.
         */
        DETECT_FACE_EXISTENCE("face.db"),
        SAVE_FACE_RECTS("face_detailed.db");


        Type(String fileName) {
            this.fileName = fileName;
        }

        private String fileName;
        public String getFileName() {
            return fileName;
        }
    }

    private static final String TAG = "FaceDatabase";

    /**
     * instance, dbPath and type are static: init sets path and type, and getInstance then builds
     * the single instance from them.
     */
    private static FaceDatabase instance;

    private static String dbPath;
    private static Type type;
    /**
     * Only one of the two maps is non-null, chosen in the constructor from the static type.
     */
    private PersistentHashMap<Integer, List<ImageAreaOfInterest>> areasMap;

    private PersistentHashMap<Integer, Boolean> existenceMap;



    private FaceDatabase(String path) {
        // Reads the static type, so init must have set it first; a later change of type would not
        // create the other map.
        if (type == Type.DETECT_FACE_EXISTENCE) {
            existenceMap = new PersistentHashMap<>(path);
        } else {
            areasMap = new PersistentHashMap<>(path);
        }
    }

    public static FaceDatabase getInstance() {

        if (instance == null) {
            // Fails when init was never called or could not reach external storage, since both
            // cases leave dbPath null.
            Log.mustBeTrueWithMessage(dbPath != null, "init must be called before getInstance()");
            instance = new FaceDatabase(dbPath);
        }

        return instance;
    }

    public static boolean initExistence(final Context context) {
        return init(context, Type.DETECT_FACE_EXISTENCE);
    }

    public static boolean init(final Context context, Type type) {
        // init must run before the instance is built, because the instance's map type is fixed
        // when it is built.
        Log.mustBeTrueWithMessage(instance == null, "init already called");

        new StringBuilder().append("Setting DB type: ").append(type.name());
        // Set before the storage check, so the type is stored even when init returns false.
        FaceDatabase.type = type;
        final File externalDir;
        externalDir = context.getExternalFilesDir(null);

        if (externalDir == null) {
            // Without external storage dbPath stays unset, so getInstance fails its precondition.
            return false;
        }
        dbPath = FileUtil.joinPaths(externalDir.getAbsolutePath(), type.getFileName());
        return true;
    }


    /**
     * Schedule the service if the db doesn't exist yet
     */
    public static void scheduleBuild(final Context context) {
        // Needs write permission here, while the service itself checks only read permission before
        // it runs.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.logTrace(TAG, "No Permission, can't build face database");
            return;
        }

        // Runs off the caller's thread because getInstance and hasData touch the file system.
        AndroidUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                FaceDatabase db = FaceDatabase.getInstance();

                if (!db.hasData()) {
                    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                    // A one-off job triggered now; setReplaceCurrent(false) leaves an already
                    // scheduled job with the same tag in place.
                    Job myJob = dispatcher.newJobBuilder().setService(CreateFaceDbService.class).setTag("CreateFaceDbService2").setRecurring(false).setLifetime(1).setTrigger(Trigger.NOW).setReplaceCurrent(false).build();
                    try {
                        // mustSchedule throws instead of returning a result code; a failure is
                        // logged and not retried.
                        dispatcher.mustSchedule(myJob);
                    } catch (FirebaseJobDispatcher.ScheduleFailedException e) {
                        HandledExceptionLoggerFactory.getLogger().logException(e);
                    }

                } else {
                    Log.logWarning(TAG, "Face database already exists, no need to initialize service.");
                }
            }
        });
    }

    /**
     * Returned as a raw type because callers use only the file-level calls that both maps share.
     */
    private PersistentHashMap activeMap() {
        if (type == Type.DETECT_FACE_EXISTENCE) {
            return existenceMap;
        } else {
            return areasMap;
        }
    }

    public boolean hasData() {
        return activeMap().fileExists();
    }

    /**
     * Returns null when the path has no entry. In area mode the result is true for a non-empty
     * list; since putAreas stores a null list as null, such a path still reads as unknown, while
     * in existence mode it reads false.
     */
    public Boolean getCachedResult(final String path) {
        synchronized (this) {
            int hashVal = path.hashCode();
            if (type == Type.DETECT_FACE_EXISTENCE) {
                return existenceMap.get(hashVal);
            } else {
                if (areasMap.get(hashVal) == null) {
                    return null;
                }
                return areasMap.get(hashVal).size() > 0;
            }
        }
    }

    public boolean isValid() {
        return activeMap().isLoaded();
    }

    public void rebuildIfInvalid(final Context context) {
        if (!isValid()) {
            // A load is tried only when the map is not already loaded, and a build is scheduled
            // only when that load returns false.
            if (!activeMap().load()) {
                HandledExceptionLoggerFactory.getLogger().logMessage("Facedatabase load failed. Rebuilding");
                scheduleBuild(context);
            }
        }
    }

    public void putAreas(String path, List<ImageAreaOfInterest> areas) {
        synchronized (this) {
            // Null or empty paths are ignored rather than keyed by the empty string's hash.
            if (StringUtil.isEmpty(path)) {
                return;
            }
            // A null or empty list counts as no face.
            boolean hasFace = areas != null && areas.size() > 0;
            if (type == Type.DETECT_FACE_EXISTENCE) {
                existenceMap.put(path.hashCode(), hasFace);
            } else {
                areasMap.put(path.hashCode(), areas);
            }
        }
    }

    public void putLegacyAreas(String path, List<ImageAreaOfInterest2> legacyAreas) {
        synchronized (this) {

            // legacyAreas must not be null; each legacy area is copied by its four edges into the
            // current area type.
            List<ImageAreaOfInterest> areas = new ArrayList<>(legacyAreas.size());
            for (ImageAreaOfInterest2 iaoi : legacyAreas) {
                ImageAreaOfInterest areaOfInterest = new ImageAreaOfInterest(iaoi.getLeft(), iaoi.getTop(), iaoi.getRight(), iaoi.getBottom());
                areas.add(areaOfInterest);
            }
            // putAreas synchronizes on the same object again, which works because Java monitors
            // are reentrant.
            putAreas(path, areas);
        }
    }

    public void saveToDisk() throws IOException {
        activeMap().save();
    }

    public boolean isReady() {
        // True only after init has set a path and before the map's file exists;
        // CreateFaceDbService checks this before building.
        return !hasData() && dbPath != null;
    }
}
