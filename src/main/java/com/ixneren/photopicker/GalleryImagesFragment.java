/*
 * Loads device media into a picker grid in one of three modes: gallery images, videos, or only
 * images in which faces are found. Factory methods store the mode, a date-merge flag and folder
 * ids in the arguments, and onCreate reads them back. Unless images are already held,
 * onViewCreated starts a background GalleryLoadTask. The task reads the "Camera" bucket first,
 * then any registered folder providers, then all other buckets, and hands batches to the UI thread
 * through publishProgress, where they are added to the grid. In faces mode each image goes through
 * a face detector backed by a cached result database, which is saved after loading.
 */
package com.ixneren.photopicker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.facedetection.FaceDatabase;
import com.ixneren.facedetection.FaceDatabaseHelper;
import com.ixneren.facedetection.FaceRectsDetector;
import com.ixneren.facedetection.FaceRectsDetectorFactory;
import com.ixneren.photopicker.lib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryImagesFragment extends ImagesFragment {
    private static final String TAG = GalleryImagesFragment.class.getSimpleName();

    private static final String FOLDER_ARG_KEY = "IF";
    private static final String EXPECT_VIDEOS_KEY = "EV";
    private static final String TAB_TYPE_KEY = "GTT";
    private static final String FACES_FOLDER_ARG_KEY = "fdp";

    /**
     * Tab modes, keyed by the label stored in the fragment arguments.
     */
    private enum GalleryTabType {
        FACES_TAB("FACES"),
        VIDEOS_TAB("VIDEOS"),
        GALLERY_TAB("GALLERY");

        private String label;
        private static Map<String, GalleryTabType> byLabel;
        static {
            GalleryTabType[] tabTypes = GalleryTabType.values();
            byLabel = new HashMap<String, GalleryTabType>(tabTypes.length);
            for (GalleryTabType t : tabTypes) {
                byLabel.put(t.label, t);
            }
        }
        GalleryTabType(String label) {
            this.label = label;
        }

        /**
         * Returns null for an unknown label, and also for null, because HashMap allows a lookup
         * with a null key; onCreate then keeps the default GALLERY_TAB.
         */
        public static GalleryTabType fromLabel(String label) {
            return byLabel.get(label);
        }
    }

    /**
     * Supplies extra media for a folder id passed in the fragment arguments; the task publishes
     * these after the camera bucket and before the other buckets.
     */
    public interface ImagesFolderProvider {

        /**
         * Returns the media of the folder.
         *
         * @return the media in the folder
         */
        List<MediaInfo> getMediaInfos();

        /**
         * Returns the name of the folder.
         *
         * @return the folder name
         */
        String getFolderName();
    }

    public static class ImagesFolderProviderFactory {

        /**
         * Keyed by folder id; a lookup miss makes the task skip that folder.
         */
        private static final Map<String, ImagesFolderProvider> providers = new HashMap<>();

        /**
         * Returns an ImagesFolderProvider for folder
         * @param folder the folder in question
         * @return the provider, or null if the folder id is not recognized
         */
        static ImagesFolderProvider getProvider(final String folder) {
            return providers.get(folder);
        }
    }

    /**
     * Most recent load, kept so that a new load can cancel it first.
     */
    private GalleryLoadTask loadTask;
    /**
     * Stays at the gallery mode when the arguments carry no recognised tab label.
     */
    private GalleryTabType tabType = GalleryTabType.GALLERY_TAB;
    /**
     * When true and the tab is not videos, the camera buckets and the other buckets are each read
     * as one merged image and video stream instead of as images only.
     */
    private boolean sortByDate = false;

    private View cachedView = null;

    /**
     * Passed as the task's varargs; each entry is looked up in ImagesFolderProviderFactory.
     */
    private String[] folderPaths = null;

    /**
     * The flag that onCreate reads into sortByDate is stored as false, so faces mode never merges
     * in videos.
     */
    public static GalleryImagesFragment newFacesInstance(final String folder, final String[] folderPaths) {
        GalleryImagesFragment f = new GalleryImagesFragment();
        Bundle b = new Bundle(4);
        b.putString(TAB_TYPE_KEY, GalleryTabType.FACES_TAB.label);
        b.putString(FACES_FOLDER_ARG_KEY, folder);
        b.putStringArray(FOLDER_ARG_KEY, folderPaths);
        b.putBoolean(EXPECT_VIDEOS_KEY, false);
        f.setArguments(b);
        return f;
    }

    /**
     * No tab label is stored, so onCreate leaves tabType at GALLERY_TAB; sortByDate goes under
     * EXPECT_VIDEOS_KEY, the key onCreate reads it back from.
     */
    public static GalleryImagesFragment newGalleryInstance(final boolean sortByDate, final String[] folderPaths) {
        GalleryImagesFragment f = new GalleryImagesFragment();
        Bundle b = new Bundle(2);
        b.putStringArray(FOLDER_ARG_KEY, folderPaths);
        b.putBoolean(EXPECT_VIDEOS_KEY, sortByDate);
        f.setArguments(b);
        return f;
    }

    /**
     * The true flag ends up in sortByDate, but doInBackground tests for the videos tab first, so
     * this tab does not switch to merged loading.
     */
    public static GalleryImagesFragment newVideosInstance(final String[] extraFolderPaths) {
        GalleryImagesFragment f = new GalleryImagesFragment();
        Bundle b = new Bundle(4);
        b.putString(TAB_TYPE_KEY, GalleryTabType.VIDEOS_TAB.label);
        b.putStringArray(FOLDER_ARG_KEY, extraFolderPaths);
        b.putBoolean(EXPECT_VIDEOS_KEY, true);
        f.setArguments(b);
        return f;
    }

    /**
     * Returns cachedView when one is held; otherwise it defers to the superclass.
     */
    @Override
    public View getHeaderView(final View view) {
        if (cachedView != null) {
            return cachedView;
        }
        return super.getHeaderView(view);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString gives null when no label was stored, fromLabel maps that to null, and the
        // default mode stays.
        final GalleryTabType type = GalleryTabType.fromLabel(getArguments().getString(TAB_TYPE_KEY));
        if ( type != null) {
            tabType = type;
        }
        sortByDate = getArguments().getBoolean(EXPECT_VIDEOS_KEY);
        folderPaths = getArguments().getStringArray(FOLDER_ARG_KEY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflation only; loading starts in onViewCreated, once the view exists.
        return inflater.inflate(R.layout.fragment_gallery_images, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the fragment already holds images, only the grid is refreshed and no query runs.
        if (hasImages()) {
            updateGrid();
        } else {
            if (loadTask != null) {
                // cancel(false) does not interrupt the worker; the old task stops at its next
                // isCancelled check in the cursor loops.
                loadTask.cancel(false);
            }
            loadTask = new GalleryLoadTask();
            // The thread-pool executor lets this load run alongside other AsyncTasks instead of
            // queuing behind them on the serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folderPaths);
        }
    }

    /**
     * Worker-thread loader; it publishes lists of media as progress and returns nothing.
     */
    private class GalleryLoadTask extends AsyncTask<String, List<PhotoPickerMediaInfo>, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading starts, so the grid begins empty and shows a
            // loading indicator.
            clearImages();
            updateGrid();
            showLoading();
        }

        @Override
        protected Void doInBackground(final String... selectedFolders) {
            // Names the worker thread; the pooled thread keeps this name after the task ends.
            Thread.currentThread().setName("GalleryLoadTask");
            final Context context = getContext();
            // Without a context or an attached activity nothing can be queried, so the failure is
            // logged; onPostExecute still hides the loader.
            if (context == null || !hasActivity()) {
                HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("No context or activity, aborting!"));
                return null;
            }
            // Without storage read permission the task ends silently and the grid stays empty.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            FaceRectsDetector detector = null;
            try {
                if (tabType == GalleryTabType.FACES_TAB) {
                    // Only the faces tab needs a detector; the other tabs pass null through the
                    // load methods.
                    detector = FaceRectsDetectorFactory.getInstance(getActivity());
                }

                // The first pass covers the "Camera" bucket, so camera media are published before
                // anything else.
                if (tabType == GalleryTabType.VIDEOS_TAB) {
                    loadCameraVideos();
                } else if (sortByDate) {
                    loadMergedByDate(detector);
                } else {
                    loadCameraImages(detector);
                }

                // selectedFolders is null when no folder array was stored in the arguments.
                if (selectedFolders != null) {
                    for (final String folder : selectedFolders) {
                        final ImagesFolderProvider provider = ImagesFolderProviderFactory.getProvider(folder);
                        if (provider != null) {
                            final List<MediaInfo> mediaInfos = provider.getMediaInfos();
                            publishFolder(provider.getFolderName(), mediaInfos);
                        }
                    }
                }

                // The second pass covers every bucket that does not match "Camera"; rows with a
                // null bucket name match neither query.
                if (tabType == GalleryTabType.VIDEOS_TAB) {
                    loadOtherVideos();
                } else if (sortByDate) {
                    loadOtherMergedByDate(detector);
                } else {
                    loadOtherImages(detector);
                }

                // The face database is written once, after every image has been checked, so
                // results cached during detection carry over to the next load.
                try {
                    if (tabType == GalleryTabType.FACES_TAB) {
                        if (FaceDatabase.getInstance().isValid()) {
                            FaceDatabase.getInstance().saveToDisk();
                        } else {
                            Log.logWarning(TAG, "faceDb not loaded, nothing to save.");
                        }
                    }
                } catch (IOException e) {
                    Log.logError(TAG, "error saving faceDb", e);
                }
            } finally {
                if (detector != null) {
                    detector.release();
                }
            }
            return null;
        }

        /**
         * Both cursors must be non-null for mergeAndPublish to publish anything; the finally block
         * closes whichever cursor was opened.
         */
        private void loadMergedByDate(final FaceRectsDetector detector) {
            Cursor cursorVideos = null;
            Cursor cursorImages = null;
            try {
                cursorVideos = queryCameraVideos();
                cursorImages = queryCameraImages();
                mergeAndPublish(cursorVideos, cursorImages, detector);
            } finally {
                if (cursorVideos != null) {
                    cursorVideos.close();
                }
                if (cursorImages != null) {
                    cursorImages.close();
                }
            }
        }

        /**
         * Same merge as loadMergedByDate, over the non-camera buckets.
         */
        private void loadOtherMergedByDate(final FaceRectsDetector detector) {
            Cursor cursorVideos = null;
            Cursor cursorImages = null;
            try {
                cursorVideos = queryOtherVideos();
                cursorImages = queryOtherImages();
                mergeAndPublish(cursorVideos, cursorImages, detector);
            } finally {
                if (cursorVideos != null) {
                    cursorVideos.close();
                }
                if (cursorImages != null) {
                    cursorImages.close();
                }
            }
        }

        /**
         * Wraps provider media as a single batch, using folder as the section name and choosing
         * the source from the tab type, as createMediaInfo does.
         */
        private void publishFolder(final String folder, List<MediaInfo> mediaInfos) {
            final List<PhotoPickerMediaInfo> mediaInfosToAdd = new ArrayList<>(mediaInfos.size());
            for (MediaInfo mediaInfo : mediaInfos) {
                PhotoPickerSource source = PhotoPickerSource.GALLERY;
                if (tabType == GalleryTabType.VIDEOS_TAB) {
                    source = PhotoPickerSource.VIDEOS;
                } else if (tabType == GalleryTabType.FACES_TAB) {
                    source = PhotoPickerSource.FACES;
                }
                mediaInfosToAdd.add(new PhotoPickerMediaInfo(source, folder,
                        mediaInfo.getFullMediaUri(),
                        mediaInfo.getThumbnailUri()));
            }
            publishProgress(mediaInfosToAdd);
        }

        /**
         * Publishes rows in batches of 50 so the grid fills as it loads; for example, 120 accepted
         * rows go out as 50, 50 and then the final 20. A null cursor, which occurs when there is
         * no activity, publishes nothing.
         */
        private void publishCursor(final Cursor cursor, final FaceRectsDetector detector, final MediaInfo.MediaType mediaType) {
            if (cursor == null) {
                return;
            }
            try {
                List<PhotoPickerMediaInfo> mediaInfosToAdd = new ArrayList<>(50);
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs and one empty list is published.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // On cancel or detach the partial batch is still published before returning.
                    if (isCancelled() || getActivity() == null) {
                        publishProgress(mediaInfosToAdd);
                        return;
                    }
                    final PhotoPickerMediaInfo mediaInfo = createMediaInfo(detector, cursor, mediaType);
                    if (mediaInfo != null) {
                        mediaInfosToAdd.add(mediaInfo);
                    }
                    cursor.moveToNext();
                    // Checked after every row. A full list is handed off and replaced, not
                    // cleared, because onProgressUpdate reads the published list later on the UI
                    // thread.
                    if (mediaInfosToAdd.size() % 50 == 0) {
                        publishProgress(mediaInfosToAdd);
                        mediaInfosToAdd = new ArrayList<>(50);
                    }
                }
                publishProgress(mediaInfosToAdd);
            } catch (final IllegalArgumentException e) {
                HandledExceptionLoggerFactory.getLogger().logException(e);
            }
        }

        private void loadCameraImages(final FaceRectsDetector detector) {
            Cursor cursor = null;
            try {
                cursor = queryCameraImages();
                publishCursor(cursor, detector, MediaInfo.MediaType.IMAGE);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void loadOtherImages(final FaceRectsDetector detector) {
            Cursor cursor = null;
            try {
                cursor = queryOtherImages();
                publishCursor(cursor, detector, MediaInfo.MediaType.IMAGE);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Videos are never checked for faces, so no detector is passed.
         */
        private void loadCameraVideos() {
            Cursor cursor = null;
            try {
                cursor = queryCameraVideos();
                publishCursor(cursor, null, MediaInfo.MediaType.VIDEO);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void loadOtherVideos() {
            Cursor cursor = null;
            try {
                cursor = queryOtherVideos();
                publishCursor(cursor, null, MediaInfo.MediaType.VIDEO);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private Cursor queryCameraImages() {
            if (!hasActivity()) {
                return null;
            }
            final String[] cols = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN};
            // Case-insensitive match on the "Camera" bucket, the same rule the other-images query
            // excludes by. Sorted by bucket name, then newest first, as mergeAndPublish expects.
            return getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " like ?", new String[]{"Camera"}, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "," + MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");
        }

        /**
         * Complement of the camera query: NOT LIKE "Camera", with the same columns and order.
         */
        private Cursor queryOtherImages() {
            if (!hasActivity()) {
                return null;
            }
            final String[] cols = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN};
            final String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " NOT like ?";
            return getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, selection, new String[]{"Camera"}, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "," + MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");
        }

        /**
         * Video rows have no orientation column, so only four columns are read; createMediaInfo
         * uses orientation 0 for videos.
         */
        private Cursor queryCameraVideos() {
            if (!hasActivity()) {
                return null;
            }
            final String[] cols = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DATE_TAKEN};
            return getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " like ?", new String[]{"Camera"}, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + "," + MediaStore.Video.VideoColumns.DATE_TAKEN + " desc");
        }

        private Cursor queryOtherVideos() {
            if (!hasActivity()) {
                return null;
            }
            final String[] cols = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DATE_TAKEN};
            final String selection = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " NOT like ?";
            return getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, selection, new String[]{"Camera"}, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + "," + MediaStore.Video.VideoColumns.DATE_TAKEN + " desc");
        }

        /**
         * Returns null for rows to skip: a null DATA path, a detector that is not operational on
         * the faces tab, or an image with no detected face.
         */
        private PhotoPickerMediaInfo createMediaInfo(final FaceRectsDetector detector, final Cursor cursor, final MediaInfo.MediaType mediaType) {
            final boolean videos = mediaType == MediaInfo.MediaType.VIDEO;
            // Column indexes are looked up on every row, using the video or image constants
            // according to the media type.
            final int idIndex = videos ? cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID) : cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            final int dataIndex = videos ? cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA) : cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            // The -1 is never read, because videos take orientation 0 below.
            final int orientationIndex = videos ? -1 : cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
            final int bucketIndex = videos ? cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME) : cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            final int dateTakenIndex = videos ? cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN) : cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
            final long id = cursor.getLong(idIndex);
            final String fileUrl = cursor.getString(dataIndex);
            final String bucketName = cursor.getString(bucketIndex);
            final int orientation = videos ? 0 : cursor.getInt(orientationIndex);
            final long dateTaken = cursor.getLong(dateTakenIndex);

            // A row without a file path can be neither shown nor checked for faces.
            if (fileUrl == null) {
                return null;
            }

            boolean render = true;
            // Face filtering applies only to images on the faces tab; videos, and all rows on
            // other tabs, always render.
            if (tabType == GalleryTabType.FACES_TAB && !videos) {
                Log.mustBeTrueWithMessage(detector != null && detector.isModeOperational(FaceRectsDetector.Mode.FACE_RECTS_ONLY), "expecting operational face detection");
                // When detection is unavailable every image returns null here, so the faces tab
                // then shows nothing.
                if (detector == null || !detector.isModeOperational(FaceRectsDetector.Mode.FACE_RECTS_ONLY)) {
                    Log.logWarning(TAG, "Face detector not operational");
                    return null;
                }
                FaceDatabase fdb = FaceDatabase.getInstance();
                // Rebuilds the database before its cache is consulted.
                if (!fdb.isValid()) {
                    fdb.rebuildIfInvalid(getContext());
                }
                // A cached answer keyed by file path avoids running detection again; null means
                // there is no cached result.
                Boolean has = fdb.getCachedResult(fileUrl);
                if (has == null) {
                    // Runs detection on the image's thumbnail, using its id, path and orientation,
                    // and passes in the database.
                    has = FaceDatabaseHelper.detectFacesInThumbnail(getActivity(), id, fileUrl,
                            orientation, fdb, detector);
                }
                render = has;
            }
            if (render) {
                // Source tags follow the tab: VIDEOS, FACES, and GALLERY otherwise.
                PhotoPickerSource source = PhotoPickerSource.GALLERY;
                if (tabType == GalleryTabType.VIDEOS_TAB) {
                    source = PhotoPickerSource.VIDEOS;
                } else if (tabType == GalleryTabType.FACES_TAB) {
                    source = PhotoPickerSource.FACES;
                }
                final PhotoPickerMediaInfo mediaInfo = new PhotoPickerMediaInfo(source, bucketName, id, fileUrl, mediaType, dateTaken);
                // Carries the row's orientation, which is 0 for videos.
                mediaInfo.setOrientation(orientation);
                return mediaInfo;
            }
            return null;
        }

        // Merges both cursors by bucket name, newest first within a bucket.
        private void mergeAndPublish(final Cursor cursorVideos, final Cursor cursorImages,
                                     final FaceRectsDetector detector) {
            // Requires both cursors; if either query returned null, nothing from either is
            // published.
            if (cursorVideos == null || cursorImages == null) {
                return;
            }
            try {
                // The pending head of each stream: an accepted item that has not been added yet,
                // whose cursor still points at its row.
                PhotoPickerMediaInfo mediaInfoVideo = null;
                PhotoPickerMediaInfo mediaInfoImage = null;
                List<PhotoPickerMediaInfo> mediaInfosToAdd = new ArrayList<>(50);
                cursorVideos.moveToFirst();
                cursorImages.moveToFirst();
                // Runs until both cursors are exhausted; each pass adds at most one item.
                while (!(cursorVideos.isAfterLast() && cursorImages.isAfterLast())) {
                    if (isCancelled() || getActivity() == null) {
                        publishProgress(mediaInfosToAdd);
                        return;
                    }
                    // Fills the image head, skipping rows that createMediaInfo rejects until one
                    // is accepted or the cursor ends.
                    if (mediaInfoImage == null && !cursorImages.isAfterLast()) {
                        mediaInfoImage = createMediaInfo(detector, cursorImages, MediaInfo.MediaType.IMAGE);
                        while (mediaInfoImage == null && !cursorImages.isAfterLast()) {
                            cursorImages.moveToNext();
                            if (!cursorImages.isAfterLast()) {
                                mediaInfoImage = createMediaInfo(detector, cursorImages, MediaInfo.MediaType.IMAGE);
                            }
                        }
                    }
                    if (mediaInfoVideo == null && !cursorVideos.isAfterLast()) {
                        mediaInfoVideo = createMediaInfo(detector, cursorVideos, MediaInfo.MediaType.VIDEO);
                        while (mediaInfoVideo == null && !cursorVideos.isAfterLast()) {
                            cursorVideos.moveToNext();
                            if (!cursorVideos.isAfterLast()) {
                                mediaInfoVideo = createMediaInfo(detector, cursorVideos, MediaInfo.MediaType.VIDEO);
                            }
                        }
                    }
                    // When only one head is left, that stream drains on its own.
                    if (mediaInfoImage != null && mediaInfoVideo == null) {
                        mediaInfosToAdd.add(mediaInfoImage);
                        cursorImages.moveToNext();
                        mediaInfoImage = null;
                    } else if (mediaInfoVideo != null && mediaInfoImage == null) {
                        mediaInfosToAdd.add(mediaInfoVideo);
                        cursorVideos.moveToNext();
                        mediaInfoVideo = null;
                    } else if (mediaInfoImage != null && mediaInfoVideo != null) {
                        // Same section: the newer date goes first, and the image wins a tie. For
                        // example, an image at 200 against a video at 100 adds the image, and at
                        // equal dates the image also goes first.
                        if (mediaInfoImage.getSectionName().equals(mediaInfoVideo.getSectionName())) {
                            if (mediaInfoImage.getDateTaken() >= mediaInfoVideo.getDateTaken()) {
                                mediaInfosToAdd.add(mediaInfoImage);
                                cursorImages.moveToNext();
                                mediaInfoImage = null;
                            } else {
                                mediaInfosToAdd.add(mediaInfoVideo);
                                cursorVideos.moveToNext();
                                mediaInfoVideo = null;
                            }
                        } else {
                            // Different sections: the lexically smaller name goes first, matching
                            // the ascending bucket order of the queries. For example, an image in
                            // "Pets" against a video in "Beach" adds the video.
                            if (mediaInfoImage.getSectionName().compareTo(mediaInfoVideo.getSectionName()) < 0) {
                                mediaInfosToAdd.add(mediaInfoImage);
                                cursorImages.moveToNext();
                                mediaInfoImage = null;
                            } else {
                                mediaInfosToAdd.add(mediaInfoVideo);
                                cursorVideos.moveToNext();
                                mediaInfoVideo = null;
                            }
                        }
                    }
                    // Same batching as publishCursor, so progress goes out for every 50 items.
                    if (mediaInfosToAdd.size() % 50 == 0) {
                        publishProgress(mediaInfosToAdd);
                        mediaInfosToAdd = new ArrayList<>(50);
                    }
                }
                publishProgress(mediaInfosToAdd);
            } catch (final IllegalArgumentException e) {
                HandledExceptionLoggerFactory.getLogger().logException(e);
            }

        }

        @Override
        protected void onPostExecute(final Void noargs) {
            hideLoading();
        }

        @Override
        protected void onProgressUpdate(final List<PhotoPickerMediaInfo>... mediaInfos) {
            // Runs on the UI thread for each batch, so the loader disappears as soon as the first
            // batch arrives.
            hideLoading();
            // Every publishProgress call passes a single list, so only the first element is read.
            List<PhotoPickerMediaInfo> ms = mediaInfos[0];
            addImages(ms);
            updateGrid();
        }
    }

}
