/*
 * Groups recent or older gallery photos and videos into time-clustered photoshoots and hands them
 * to a registered listener. The two public notify methods each call a find method, then
 * fillTitlesAndFaces, then the listener. Each find method builds MediaStore cursors and feeds them
 * to runDetection. runDetection walks the merged newest-first stream and splits it into groups by
 * time gap. Two SharedPreferences timestamps carry progress between runs:
 * "photoshoot_lastSeenImageDateTaken" moves forward for new media, and
 * "photoshoot_lastHistoricDateChecked" moves backward through history. setListener must be called
 * before any scan, or canDetect refuses.
 */
package com.ixneren.common.android.photoshoot;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.facebook.device.yearclass.YearClass;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.ImageFaceInfoCache;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.TimeUtil;
import com.ixneren.common.android.collagemaker.ImageLoader;
import com.ixneren.common.android.geo.GeoCodingServiceProvider;
import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.common.android.notifications.NotificationRequest;
import com.ixneren.common.android.video.VideoAttributesCache;
import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.common.math.Range2F;
import com.ixneren.facedetection.FaceRectsDetector;
import com.ixneren.facedetection.FaceRectsDetectorFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PhotoshootDetectorManager {
    private static final String logTag = PhotoshootDetectorManager.class.getSimpleName();
    /**
     * Public DCIM and Pictures roots; when onlyCameraFolders is set, the queries keep only rows
     * whose DATA path starts with one of these.
     */
    private static final String[] mediaDirectories = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES};
    /**
     * The same list instance is returned for every empty result from the find methods.
     */
    private static final List<Photoshoot> noPhotoshoots = new ArrayList<Photoshoot>();
    private static final FaceRectsDetector.Mode faceDetectionMode = FaceRectsDetector.Mode.FACE_RECTS_WITH_EXTRA_INFO;
    /**
     * Fixed lower bound applied in getAppFirstInstallTime, so the first historic window never ends
     * before this date.
     */
    private static final Calendar cutoffCalendar;
    private static PhotoshootDetectorManager instance;
    /**
     * Static, so the listener set on any reference is seen by every scan; canDetect rejects scans
     * while it is null.
     */
    private static PhotoshootListener listener;

    static {
        cutoffCalendar = GregorianCalendar.getInstance();
        cutoffCalendar.set(2016, Calendar.AUGUST, 17);
    }

    static {
        instance = new PhotoshootDetectorManager();
    }

    /**
     * Output of one runDetection pass: the accepted groups plus the newest and oldest dateTaken
     * values walked, which the callers store as resume points.
     */
    private static class DetectorResult {
        List<Photoshoot> photoshoots;
        /**
         * Taken from the first merged item, before any filtering; findNewPhotoshoots saves it so
         * the next query starts after it.
         */
        long mostRecentTsSeen;
        /**
         * Updated after every item, including skipped screenshots and invalid files;
         * findHistoricPhotoshoots saves it as the next upper bound.
         */
        long leastRecentTsSeen;

        DetectorResult() {
            photoshoots = new ArrayList<Photoshoot>();
        }

        @Override
        public String toString() {
            return "DetectorResult{" +
                    "photoshoots=" + photoshoots.size() +
                    ", mostRecentTsSeen=" + formatDate(mostRecentTsSeen) +
                    ", leastRecentTsSeen=" + formatDate(leastRecentTsSeen) +
                    '}';
        }
    }

    /**
     * Walks the merged image and video cursors newest-first and groups consecutive valid,
     * non-screenshot items whose dateTaken lies within maxGap of the group's getStartTime(). For
     * example, with maxGap of 2 hours and a start of 15:00, an item from 13:30 joins (1.5 h) and
     * one from 12:30 closes the group (2.5 h) and seeds the next. A group is kept only with at
     * least minCount items and a true shouldNotify. Throws IOException when the merged stream is
     * empty or when the newest item is younger than maxGap.
     */
    private DetectorResult runDetection(Context context, PhotoshootDetectionConfiguration photoshootDetectionConfiguration, Cursor imageCursor, Cursor videoCursor, Integer maxResults) throws IOException {
        // With no video cursor supplied, the videos come from queryRecentVideos instead.
        Cursor cursor = videoCursor == null ? queryRecentVideos(context) : videoCursor;
        DetectorResult detectorResult = new DetectorResult();
        PhotoVideoDescendingDateCursorsMerger photoVideoDescendingDateCursorsMerger = null;
        int mediaCounter = 0;
        try {
            photoVideoDescendingDateCursorsMerger = new PhotoVideoDescendingDateCursorsMerger(context, imageCursor, cursor);

            if (!photoVideoDescendingDateCursorsMerger.moveToFirst()) {
                throw new IOException("no media found");
            }

            Photoshoot currentPhotoshoot = new Photoshoot();
            if (!photoVideoDescendingDateCursorsMerger.isBeforeStart()) {
                detectorResult.mostRecentTsSeen = photoVideoDescendingDateCursorsMerger.peekNext().getDateTaken();
            }

            while (!photoVideoDescendingDateCursorsMerger.isBeforeStart()) {
                PhotoshootMediaInfo nextInfo = photoVideoDescendingDateCursorsMerger.peekNext();
                Boolean shouldSplit = null;
                boolean startsNewPhotoshoot = false;
                // Only checked on the first item: a burst still under way would be split early, so
                // the whole scan aborts and the caller's resume timestamp stays unchanged.
                if (photoVideoDescendingDateCursorsMerger.isAtStart()) {
                    if (System.currentTimeMillis() - nextInfo.getDateTaken() < photoshootDetectionConfiguration.maxGap) {
                        throw new IOException("User is currently in a middle of a photoshoot. aborting. Recent media is [" +
                                nextInfo.getFullMediaUri() + "]");
                    }
                }

                if (isValidMedia(context, nextInfo)) {
                    // Screenshots are matched on the path text, ignoring case; they are skipped
                    // but still update leastRecentTsSeen below.
                    boolean isScreenshotImage = nextInfo.getFullMediaUri().toLowerCase().contains("screenshot");
                    if (!isScreenshotImage) {
                        // The first valid item of a group never triggers a split, even at the end
                        // of the stream; the check after the loop handles that case.
                        if (currentPhotoshoot.isEmpty()) {
                            currentPhotoshoot.add(nextInfo);
                        } else {
                            boolean isWithinTimeThreshold =
                                    Math.abs(nextInfo.getDateTaken() - currentPhotoshoot.getStartTime()) < photoshootDetectionConfiguration.maxGap;
                            if (isWithinTimeThreshold) {
                                currentPhotoshoot.add(nextInfo);
                            } else {
                                shouldSplit = true;
                                startsNewPhotoshoot = true;
                            }
                            // On the last item the group is closed even if the item just joined
                            // it; startsNewPhotoshoot stays false then, so nothing is carried
                            // over.
                            if (photoVideoDescendingDateCursorsMerger.isAtEnd()) {
                                shouldSplit = true;
                            }
                        }
                        if (shouldSplit != null && shouldSplit) {
                            boolean hasEnoughImages = currentPhotoshoot.size() >= photoshootDetectionConfiguration.minCount;
                            if (hasEnoughImages && shouldNotify(context, currentPhotoshoot)) {
                                detectorResult.photoshoots.add(currentPhotoshoot);
                                if (maxResults != null) {
                                    // Breaking here skips advance and the leastRecentTsSeen
                                    // update, so the historic resume point stays on the item
                                    // before the one that closed the group. The group just added
                                    // is still currentPhotoshoot, so the size check after the loop
                                    // keeps it from being added twice.
                                    if (detectorResult.photoshoots.size() == maxResults) {
                                        break;
                                    }
                                }
                            }
                            // The closed group is replaced even when rejected; on a time split the
                            // out-of-range item becomes the new group's first member.
                            currentPhotoshoot = new Photoshoot();
                            if (startsNewPhotoshoot) {
                                currentPhotoshoot.add(nextInfo);
                            }
                        }
                    }
                } else {
                    // Unreadable media is neither grouped nor treated as a gap, so it cannot split
                    // a group.
                    Log.logWarning(logTag, "Skipping bad image: " + nextInfo.getFullMediaUri());
                }

                photoVideoDescendingDateCursorsMerger.advance();

                detectorResult.leastRecentTsSeen = nextInfo.getDateTaken();

                mediaCounter++;
            }
            // A group still open when the scan runs out gets the same checks as any closed group.
            if (!currentPhotoshoot.isEmpty() && currentPhotoshoot.size() >= photoshootDetectionConfiguration.minCount
                    && (maxResults == null || detectorResult.photoshoots.size() < maxResults)
                    && shouldNotify(context, currentPhotoshoot)) {
                detectorResult.photoshoots.add(currentPhotoshoot);
            }
        } finally {
            // The merger is closed here; the cursors it wraps are closed by the callers that
            // created them.
            if (photoVideoDescendingDateCursorsMerger != null) {
                photoVideoDescendingDateCursorsMerger.close();
            }
        }
        new StringBuilder()
                .append("Done.\n")
                .append(" media processed: ").append(mediaCounter).append("\n")
                .append(" result: ").append(detectorResult.toString())
        ;
        return detectorResult;
    }

    /**
     * Uses the default locale's short date and time format from SimpleDateFormat.getInstance().
     */
    private static String formatDate(long dateTaken) {
        return SimpleDateFormat.getInstance().format(new Date(dateTaken));
    }

    /**
     * Builds a title such as "<Day> <Greeting>, <Locality>" from the first media item's date and
     * coordinates. The locality part is dropped when the geocoder returns null. Requires a
     * non-empty photoshoot, since it reads index 0.
     */
    private String buildTitle(Context context, Photoshoot photoshoot) {
        List<PhotoshootMediaInfo> infos = photoshoot.getImageInfoList();
        PhotoshootMediaInfo firstPhoto = infos.get(0);
        String result = StringUtil.toTitleCase(TimeUtil.getDayName(firstPhoto.getDateTaken())) + " " + StringUtil.toTitleCase(TimeUtil.getGreeting(context, firstPhoto.getDateTaken()));
        String location = GeoCodingServiceProvider.getInstance().getLocality(context, firstPhoto.getLatitude(), firstPhoto.getLongitude());
        if (location != null) {
            result += ", " + StringUtil.toTitleCase(location);
        }
        return result;
    }

    private static List<File> getMediaDirectories() {
        List<File> result = new ArrayList<File>();
        for (String mediaDirectory : mediaDirectories) {
            result.add(Environment.getExternalStoragePublicDirectory(mediaDirectory));
        }
        return result;
    }

    /**
     * Selects images with DATE_TAKEN strictly between fromTimeMs and millisecondsBeforeCurrent
     * (now when null), newest first. The row cap is appended to the sort clause as "limit N". With
     * onlyCameraFolders, the args become [from, to, "<DCIM path>%", "<Pictures path>%"], matched
     * by "DATA like ? or DATA like ?" in that order. The array size and the placeholder order must
     * stay in step.
     */
    private static Cursor queryImages(Context context, long fromTimeMs, boolean onlyCameraFolders, int maxResults, Long millisecondsBeforeCurrent) {
        if (millisecondsBeforeCurrent == null) {
            millisecondsBeforeCurrent = System.currentTimeMillis();
        }
        final String[] columns = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.LATITUDE,
        };
        List<File> dirs = getMediaDirectories();
        String dataColumnName = MediaStore.Images.Media.DATA;
        // Two slots for the date bounds, plus one LIKE pattern per media directory when folder
        // filtering is on.
        String[] args = new String[2 + (onlyCameraFolders ? dirs.size() : 0)];
        int argIndex = 0;

        String selection = String.format("%s > ? and %s < ?", MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_TAKEN);
        args[argIndex++] = String.valueOf(fromTimeMs);
        args[argIndex++] = String.valueOf(millisecondsBeforeCurrent);

        StringBuilder sb = new StringBuilder(selection);
        if (onlyCameraFolders) {
            sb.append(" and (");
            for (int i = 0; i < dirs.size(); ++i) {
                File dir = dirs.get(i);
                sb.append(dataColumnName).append(" like ?");
                if (i < dirs.size() - 1) {
                    sb.append(" or ");
                }
                args[argIndex++] = dir.getAbsolutePath() + "%";
            }
            sb.append(")");
        }
        selection = sb.toString();

        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " desc limit " + String.valueOf(maxResults);
        return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, args, sortOrder);
    }

    /**
     * Same selection as queryImages, plus DURATION strictly greater than minDurationMs. The third
     * argument slot holds that duration, so the folder patterns start at index 3.
     */
    private static Cursor queryVideos(
            Context context,
            long fromTimeMs,
            boolean onlyCameraFolders,
            int maxResults,
            Long millisecondsBeforeCurrent,
            int minDurationMs) {
        if (millisecondsBeforeCurrent == null) {
            millisecondsBeforeCurrent = System.currentTimeMillis();
        }
        final String[] columns = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.LONGITUDE,
                MediaStore.Video.Media.LATITUDE,
        };
        List<File> dirs = getMediaDirectories();
        String dataColumnName = MediaStore.Video.Media.DATA;
        String[] args = new String[3 + (onlyCameraFolders ? dirs.size() : 0)];
        int argIndex = 0;


        String selection = String.format("%s > ? and %s < ? and %s > ? ", MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION);
        args[argIndex++] = String.valueOf(fromTimeMs);
        args[argIndex++] = String.valueOf(millisecondsBeforeCurrent);
        args[argIndex++] = String.valueOf(minDurationMs);

        StringBuilder sb = new StringBuilder(selection);
        if (onlyCameraFolders) {
            sb.append(" and (");
            for (int i = 0; i < dirs.size(); ++i) {
                File dir = dirs.get(i);
                sb.append(dataColumnName).append(" like ?");
                if (i < dirs.size() - 1) {
                    sb.append(" or ");
                }
                args[argIndex++] = dir.getAbsolutePath() + "%";
            }
            sb.append(")");
        }
        selection = sb.toString();

        String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " desc limit " + String.valueOf(maxResults);
        return context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection, args, sortOrder);
    }

    /**
     * Fallback used by runDetection when no video cursor is passed; it queries with folder
     * filtering, a zero limit, zero bounds and zero minimum duration.
     */
    private Cursor queryRecentVideos(Context context) {
        return queryVideos(context, 0, true, 0, 0L, 0);
    }

    /**
     * Loads the image at the detector's preferred size and detects faces. It converts the
     * rectangles to coordinates relative to the bitmap's width and height and caches them in
     * ImageFaceInfoCache under the path. Returns null when the detector mode is not operational,
     * when the bitmap fails to load or when anything throws. Errors are logged, never rethrown, so
     * one bad image does not stop fillTitlesAndFaces.
     */
    private List<ImageAreaOfInterest2> detectFaces(Context context, String path) {
        Log.noOp();
        try {
            FaceRectsDetector faceRectsDetector = FaceRectsDetectorFactory.getInstance(context);

            if (!faceRectsDetector.isModeOperational(faceDetectionMode)) {
                return null;
            }

            Bitmap bitmap = ImageLoader.loadImageResult(context, path, faceRectsDetector.getPreferredImageSize()).getBitmap();
            if (bitmap == null) {
                return null;
            }

            List<ImageAreaOfInterest2> faces = faceRectsDetector.detectFaces(bitmap, 3, faceDetectionMode);
            faces = ImageAreaOfInterest2.toRelative(faces, bitmap.getWidth(), bitmap.getHeight());
            ImageFaceInfoCache.putFirstInterest(path, faces);
            return faces;
        } catch (Throwable t) {
            Log.logError(logTag, "can't detect face: ", t);
            return null;
        }
    }

    /**
     * Scans one 90-day window ending at the stored historic date, or at the clamped install time
     * on the first run. It then moves the stored date back to the oldest item walked, so repeated
     * calls step further into the past. Because the upper bound is exclusive, that oldest item is
     * not seen again. If runDetection throws, the stored date is left as is.
     */
    private List<Photoshoot> findHistoricPhotoshoots(Context context, PhotoshootDetectionConfiguration photoshootDetectionConfiguration, Integer maxResults) throws IOException {
        Cursor cursor = null;
        Cursor historicVideosCursor = null;
        try {
            final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            long toTime = p.getLong("photoshoot_lastHistoricDateChecked", -1);
            if (toTime == -1) {
                toTime = getAppFirstInstallTime(context);
            }
            long fromTime = toTime - TimeUnit.DAYS.toMillis(90);
            String.format("Searching for historic photoshoot: from: %s to %s", formatDate(toTime), formatDate(fromTime));

            cursor = queryImages(context, fromTime, photoshootDetectionConfiguration.onlyCameraFolders, computeMaxImages(context, photoshootDetectionConfiguration), toTime);


            if (cursor == null) {
                return noPhotoshoots;
            }
            final boolean isSlideshowMaker = IxnerenAppInfo.getCurrentApp(context) == IxnerenAppInfo.SLIDESHOW_MAKER;
            // Historic videos are included only in the slideshow maker and only after video
            // support has been verified; they must be longer than 3000 ms.
            if (isSlideshowMaker && VideoSupportVerifier.getInstance().hasPassedVerification()) {
                historicVideosCursor = queryVideos(context, fromTime, photoshootDetectionConfiguration.onlyCameraFolders, computeMaxImages(context, photoshootDetectionConfiguration), toTime, 3000);
            }
            if (cursor.getCount() == 0 && (historicVideosCursor == null || historicVideosCursor.getCount() == 0)) {
                // An empty window still moves the historic resume point back past it; the lower
                // bound was exclusive, so the next window includes that exact date.
                p.edit().putLong("photoshoot_lastHistoricDateChecked", fromTime + 1).apply();
                return noPhotoshoots;
            }
            DetectorResult detectorResult = runDetection(context, photoshootDetectionConfiguration, cursor, historicVideosCursor, maxResults);
            long leastRecentProcessedDate = detectorResult.leastRecentTsSeen;
            new StringBuilder()
                    .append("updating historic last timestamp checked: ")
                    .append(formatDate(leastRecentProcessedDate));
            SharedPreferences.Editor editor = p.edit();
            editor.putLong("photoshoot_lastHistoricDateChecked", leastRecentProcessedDate);
            editor.apply();

            List<Photoshoot> result = detectorResult.photoshoots;
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (historicVideosCursor != null) {
                historicVideosCursor.close();
            }
        }
    }

    /**
     * The instance is created eagerly in a static block and lives for the process.
     */
    public static PhotoshootDetectorManager getInstance() {
        return instance;
    }

    /**
     * Used as the row limit for the image and the video query separately, so the merged stream can
     * hold up to twice this count.
     */
    private int computeMaxImages(Context context, PhotoshootDetectionConfiguration photoshootDetectionConfiguration) {
        final int yearClass = YearClass.get(context);
        float yearClassResult = yearClass == -1 ? 2012 : yearClass;
        // Maps the device year class from the 2008..2014 range onto maxImagesToProcess/2..maxImagesToProcess,
        // and the result is used as the query row limit. An unknown year class (-1) counts as
        // 2012; for example, with maxImagesToProcess 600 and a linear remap, 2012 gives 300 + 4/6 * 300 =
        // 500.
        return Math.round(Range2F.remap(2008, 2014, yearClassResult, photoshootDetectionConfiguration.maxImagesToProcess / 2, photoshootDetectionConfiguration.maxImagesToProcess));
    }

    /**
     * Scans media taken after the stored last-seen date up to now, with no result cap. It then
     * stores the newest dateTaken walked as the next starting point. The very first call only
     * records the last install or update time and reports nothing, so media from before that time
     * is left to the historic scan.
     */
    private List<Photoshoot> findNewPhotoshoots(Context context, PhotoshootDetectionConfiguration photoshootDetectionConfiguration) throws IOException {
        new StringBuilder()
                .append("MIN_IMAGES_IN_PHOTOSHOOT=").append(photoshootDetectionConfiguration.minCount).append("\n")
                .append("MAX_TIME_BETWEEN_IMAGES=").append(photoshootDetectionConfiguration.maxGap).append("\n")
                .append("SHOULD_ONLY_USE_CAMERA_FOLDERS ").append(photoshootDetectionConfiguration.onlyCameraFolders).append("\n")
                .append("MAX_IMAGES_TO_PROCESS=").append(photoshootDetectionConfiguration.maxImagesToProcess).append("\n")
        ;

        Cursor cursor = null;
        Cursor videosCursor = null;
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            long fromDateCheckMs = p.getLong("photoshoot_lastSeenImageDateTaken", -1);
            if (fromDateCheckMs == -1) {
                long lastAppInstallOrUpdateDate = AndroidUtil.getLastUpdateTime(context);
                new StringBuilder()
                        .append("First run, don't have new photoshoots. Updated date for next time to: ")
                        .append(formatDate(lastAppInstallOrUpdateDate));
                // This is the only place the first-run marker is written; later calls take the
                // else branch.
                saveLastSeenDate(p, lastAppInstallOrUpdateDate);
                return noPhotoshoots;
            } else {
                new StringBuilder().append("Querying images taken after: ").append(formatDate(fromDateCheckMs));
            }

            int maxImages = computeMaxImages(context, photoshootDetectionConfiguration);
            new StringBuilder().append("processing up to: ").append(maxImages);

            cursor = queryImages(context, fromDateCheckMs, photoshootDetectionConfiguration.onlyCameraFolders, maxImages, null);

            if (cursor == null) {
                return noPhotoshoots;
            }
            boolean shouldAddVideos = IxnerenAppInfo.getCurrentApp(context) == IxnerenAppInfo.SLIDESHOW_MAKER;
            if (shouldAddVideos) {
                // Unlike the historic scan, new videos are added for the slideshow maker without
                // checking VideoSupportVerifier.
                videosCursor = queryVideos(context, fromDateCheckMs, photoshootDetectionConfiguration.onlyCameraFolders, maxImages, null, 3000);
            }

            DetectorResult detectorResult = runDetection(context, photoshootDetectionConfiguration, cursor, videosCursor, null);

            // Not reached when runDetection throws, for example during an ongoing burst, so the
            // same window is scanned again on the next call.
            saveLastSeenDate(p, detectorResult.mostRecentTsSeen);

            List<Photoshoot> result = detectorResult.photoshoots;
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (videosCursor != null) {
                videosCursor.close();
            }
        }
    }

    /**
     * Sets each photoshoot's title and attaches face rectangles by list index for every non-video
     * item. Index i must match the position in getImageInfoList for setImageInfoFaceRects to
     * target the right item. Images with no faces or a failed detection are left without
     * rectangles.
     */
    private void fillTitlesAndFaces(Context context, List<Photoshoot> photoshoots) {
        for (Photoshoot photoshoot : photoshoots) {
            photoshoot.setTitle(buildTitle(context, photoshoot));

            List<PhotoshootMediaInfo> infos = photoshoot.getImageInfoList();
            int count = infos.size();
            for (int i = 0; i < count; ++i) {
                PhotoshootMediaInfo photoshootMediaInfo = infos.get(i);
                if (photoshootMediaInfo.getMediaType() != MediaInfo.MediaType.VIDEO) {
                    new StringBuilder().append("scanning: ").append(photoshootMediaInfo.getFullMediaUri());
                    List<ImageAreaOfInterest2> faces = detectFaces(context, photoshootMediaInfo.getFullMediaUri());
                    if (faces != null && !faces.isEmpty()) {
                        photoshoot.setImageInfoFaceRects(i, faces);
                    }
                }
            }
        }
    }

    /**
     * All three gates must pass: the EXIF preference, the READ_EXTERNAL_STORAGE permission and a
     * registered listener. A missing listener also raises an assertion failure.
     */
    private boolean canDetect(Context context) {
        if (!PhotoshootPrefs.getInstance(context).isExifEnabled()) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (listener == null) {
            Log.assertFailed("No photoshoot receiver defined");
            return false;
        }
        return true;
    }

    /**
     * Keyed on the historic preference, so both notify methods treat a scan as first-time until a
     * historic pass has stored a date.
     */
    private boolean isFirstTimeScan(Context context) {
        boolean result = PreferenceManager.getDefaultSharedPreferences(context).getLong("photoshoot_lastHistoricDateChecked", -1) == -1;
        new StringBuilder().append("Is first time scan? ").append(result);
        return result;
    }

    /**
     * Takes the later of the package's first install time and the fixed cutoff date. That value
     * becomes the starting upper bound of the first historic window.
     */
    private long getAppFirstInstallTime(Context context) {
        long result = Math.max(AndroidUtil.getFirstInstallTime(context), cutoffCalendar.getTimeInMillis());
        if (result == 0) {
            result = System.currentTimeMillis();
            HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("error getting app first install time"));
        }
        return result;
    }

    /**
     * Accepts a file that exists, has at least 32 bytes and whose header decodes.
     * inJustDecodeBounds reads only the dimensions, and BitmapFactory leaves outWidth at -1 when
     * decoding fails.
     */
    private boolean isValidImage(String uri) {
        File file = new File(uri);
        if (!file.exists() || file.length() < 32) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, options);
        return options.outWidth != -1;
    }

    /**
     * Throws IllegalStateException for any media type other than IMAGE or VIDEO.
     */
    private boolean isValidMedia(Context context, PhotoshootMediaInfo info) {
        switch (info.getMediaType()) {
            case IMAGE:
                return isValidImage(info.getFullMediaUri());
            case VIDEO:
                return isValidVideo(context, info.getFullMediaUri());
        }
        throw new IllegalStateException();
    }

    /**
     * A video counts as valid when VideoAttributesCache can read its size without an IOException.
     */
    private boolean isValidVideo(Context context, String uri) {
        try {
            VideoAttributesCache.getInstance().getSize(uri);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decides per running app whether this app should report a group, using 10 items as the
     * threshold for a large group. For example, in the collage maker with the slideshow maker
     * installed, 12 items gives false and 8 gives true. The video collage maker defers entirely
     * when the collage maker is installed. The third collage app defers when either collage app is
     * installed. Any other current app reports nothing.
     */
    private boolean shouldNotify(Context context, Photoshoot photoshoot) {
        boolean storyCreatorInstalled = IxnerenAppInfo.isInstalled(context, IxnerenAppInfo.SLIDESHOW_MAKER);
        boolean collageMakerInstalled = IxnerenAppInfo.isInstalled(context, IxnerenAppInfo.COLLAGE_MAKER);
        boolean videoCollageMakerInstalled = IxnerenAppInfo.isInstalled(context, IxnerenAppInfo.VIDEO_COLLAGE_MAKER);
        IxnerenAppInfo currentApp = IxnerenAppInfo.getCurrentApp(context);

        int photoshootSize = photoshoot.size();
        boolean hasEnoughImages = photoshootSize >= 10;
        boolean shouldNotify = false;

        // Large photoshoots are left to the slideshow maker when it is installed.
        switch (currentApp) {
            case SLIDESHOW_MAKER:
                shouldNotify = hasEnoughImages;
                break;
            case COLLAGE_MAKER:
                shouldNotify = !storyCreatorInstalled || !hasEnoughImages;
                break;
            case VIDEO_COLLAGE_MAKER:
                if (collageMakerInstalled) {
                    shouldNotify = false;
                } else {
                    shouldNotify = !storyCreatorInstalled || !hasEnoughImages;
                }
                break;
            case XAPPS_COLLAGE_MAKER:
                if (!collageMakerInstalled && !videoCollageMakerInstalled) {
                    shouldNotify = !storyCreatorInstalled || !hasEnoughImages;
                } else {
                    shouldNotify = false;
                }
                break;
        }
        return shouldNotify;
    }

    /**
     * Saved with apply, so the write is asynchronous and a later read in the same process sees the
     * new value.
     */
    private void saveLastSeenDate(SharedPreferences p, long dateTaken) {
        SharedPreferences.Editor editor = p.edit();
        editor.putLong("photoshoot_lastSeenImageDateTaken", dateTaken);
        new StringBuilder().append("Updating last processed to: ").append(formatDate(dateTaken));
        editor.apply();
    }

    /**
     * Runs one historic scan and passes any groups to the listener, returning its
     * NotificationRequest. It returns null when detection is disallowed, nothing is found or an
     * IOException occurs. The first scan, or debug mode, may return up to 5 groups; later scans
     * return at most 1.
     */
    public NotificationRequest notifyHistoricPhotoshoots(Context context, PhotoshootDetectionConfiguration photoshootDetectionConfiguration) {
        Log.noOp();
        if (!canDetect(context)) {
            return null;
        }
        long now = System.currentTimeMillis();
        try {
            boolean isFirstTime = isFirstTimeScan(context);
            final Integer maxResults = isFirstTime || DebugSettings.PhotoshootDetector.isEnabled() ? 5 : 1;
            List<Photoshoot> photoshoots = findHistoricPhotoshoots(context, photoshootDetectionConfiguration, maxResults);
            long startInstrument = System.currentTimeMillis();
            fillTitlesAndFaces(context, photoshoots);
            long postInstrument = System.currentTimeMillis();
            long totalTime = postInstrument - now;
            // Runs over 300000 ms (five minutes) are reported through the handled-exception logger
            // with the detection and title/face timings split out.
            if (totalTime > 300000L) {
                HandledExceptionLoggerFactory.getLogger().logMessage("Photoshoot ((historic) time: " +
                        "detect: " + com.ixneren.common.TimeUtil.formatShort(Locale.ENGLISH, startInstrument - now) + " " +
                        "instrument:" + com.ixneren.common.TimeUtil.formatShort(Locale.ENGLISH, postInstrument - startInstrument));
                HandledExceptionLoggerFactory.getLogger().logMessage("Photoshoot (historic) detected:" + photoshoots.size() + " isFirst:" + isFirstTime);
                HandledExceptionLoggerFactory.getLogger().logException(new Exception("Photoshoot (historic) running for too long"));
                new StringBuilder().append("Photoshoot (historic) running for too long: ").append(totalTime);
            }

            if (!photoshoots.isEmpty()) {
                new StringBuilder().append("Notifying listener. isFirstTimeScan: ").append(isFirstTime).append(" isHistoric: ").append(true);
                return listener.onPhotoshoots(photoshoots, isFirstTime, true);
            }
            // Records a first scan that found nothing, so that case can be counted separately from
            // failures.
            if (isFirstTime) {
                AnalyticsFactory.getAnalytics().trackUserEvent("photoshoot_first_scan_detected_nothing");
            }

        } catch (IOException e) {
            Log.logError(logTag, "Could not get historic photoshoots: ", e);
        }
        return null;
    }

    /**
     * Runs one new-media scan and passes any groups to the listener, returning its
     * NotificationRequest. It returns null when detection is disallowed, nothing is found or an
     * IOException occurs. isFirstTime is read before scanning, so it reflects the historic
     * preference as it stood on entry.
     */
    public NotificationRequest notifyNewPhotoshoots(Context context, PhotoshootDetectionConfiguration photoshootDetectionConfiguration) {
        Log.noOp();
        if (!canDetect(context)) {
            return null;
        }
        boolean isFirstTime = isFirstTimeScan(context);
        long now = System.currentTimeMillis();
        try {
            List<Photoshoot> photoshoots = findNewPhotoshoots(context, photoshootDetectionConfiguration);
            long startInstrument = System.currentTimeMillis();
            fillTitlesAndFaces(context, photoshoots);
            long postInstrument = System.currentTimeMillis();
            int photoshootCount = photoshoots.size();
            long totalTime = postInstrument - now;
            // Same five-minute threshold as the historic path, logged with the same timing
            // breakdown.
            if (totalTime > 300000L) {
                HandledExceptionLoggerFactory.getLogger().logMessage("Photoshoot time: " +
                        "detect: " + com.ixneren.common.TimeUtil.formatShort(Locale.ENGLISH, startInstrument - now) + " " +
                        "instrument:" + com.ixneren.common.TimeUtil.formatShort(Locale.ENGLISH, postInstrument - startInstrument));
                HandledExceptionLoggerFactory.getLogger().logMessage("Photoshoot detected:" + photoshootCount + " isFirst:" + isFirstTime);
                HandledExceptionLoggerFactory.getLogger().logException(new Exception("Photoshoot running for too long"));
                new StringBuilder().append("Photoshoot running for too long: ").append(totalTime);
            }
            if (photoshootCount > 0) {
                new StringBuilder().append("Notifying listener. isFirstTimeScan: ").append(isFirstTime).append(" isHistoric: ").append(false);
                return listener.onPhotoshoots(photoshoots, isFirstTime, false);
            }
        } catch (IOException e) {
            Log.logError(logTag, "Could not get new photoshoots: ", e);
        }

        return null;
    }

    public boolean hasListener() {
        return listener != null;
    }

    /**
     * Writes the shared static field, replacing any previous listener for all callers.
     */
    public void setListener(PhotoshootListener listener) {
        PhotoshootDetectorManager.listener = listener;
    }
}
