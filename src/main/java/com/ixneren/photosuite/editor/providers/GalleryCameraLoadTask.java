/*
 * Queries the MediaStore on a background thread for external images, newest first, and sorts up to
 * 32 of them into face, camera and other lists. It then hands the merged list to a listener on the
 * main thread. doInBackground fills the three lists, and onPostExecute reads them only afterwards,
 * joining them face-first. When face detection is enabled, the face database is rebuilt first if
 * it is invalid. A path counts as a face image only when that database holds a cached true result
 * for it.
 */
package com.ixneren.photosuite.editor.providers;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.facedetection.FaceDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask to load images from the Media Gallery.
 * Run execute() with the name of the bucket whose images are skipped.
 */
public class GalleryCameraLoadTask extends AsyncTask<String, Void, Void> {
    /**
     * One gallery image: its media id, file path, the value from the MediaStore ORIENTATION
     * column, and the group it was sorted into.
     */
    public static class ImageInfo {
        
        
        public enum Source {
            Face,
            Camera,
            Other
        }
        
        
        private long mediaId;
        private String path;
        private int orientation;
        /**
         * Stays Other until doInBackground classifies the image.
         */
        private Source source = Source.Other;
        
        public ImageInfo(long mediaId, String path) {
            this.mediaId=mediaId;
            this.path=path;
        }
        
        private void setSource(Source s) {
            source = s;
        }

        public String getPath() {
            return path;
        }

        public int getOrientation() {
            return orientation;
        }

        public Source getSource() {
            return source;
        }
        
        @Override
        public boolean equals(Object o) {
            GalleryCameraLoadTask.ImageInfo other = (com.ixneren.photosuite.editor.providers.GalleryCameraLoadTask.ImageInfo) o;
            // Two infos are equal only when id, orientation, source and path all match.
            return mediaId == other.mediaId && 
                    orientation == other.orientation && 
                    source == other.source && 
                    path.equals(other.path);
        }
    }
    
    
    public interface OnCameraImagesLoadedListener {
        void onImagesLoaded(List<ImageInfo> cameraImagesInfo);
    }
    
    private static final String logTag = GalleryCameraLoadTask.class.getSimpleName();
    
    private Activity activity;
    private boolean faceDetectionEnabled;
    /**
     * Upper bound on images gathered across all three lists; the query loop stops once their
     * combined size reaches it.
     */
    private int maxImages = 32;
    private OnCameraImagesLoadedListener listener;

    /**
     * Keeping the groups in separate lists preserves the query's newest-first order within each
     * group until onPostExecute joins them.
     */
    private List<ImageInfo> faceImages = new ArrayList<ImageInfo>();
    private List<ImageInfo> cameraImages = new ArrayList<ImageInfo>();
    private List<ImageInfo> otherImages = new ArrayList<ImageInfo>();
    
    public GalleryCameraLoadTask(Activity activity, boolean faceDetectionEnabled, OnCameraImagesLoadedListener listener) {
        this.activity = activity;
        this.faceDetectionEnabled = faceDetectionEnabled;
        this.listener = listener;
    }
    
    /**
     * Returns true only when detection is on and the face database has a cached positive result. A
     * missing entry (null) counts as no face, so no detection runs from here.
     */
    private boolean isFaceImage(String path) {
        if (!faceDetectionEnabled) {
            return false;
        }

        Boolean b = FaceDatabase.getInstance().getCachedResult(path);
        if (b == null) {
            return false;
        }
        return b;
    }
    

    @Override
    protected Void doInBackground(String... params) {
        // Rebuilding the face database before the query lets isFaceImage find cached results
        // during the loop.
        if (faceDetectionEnabled) {
            if (!FaceDatabase.getInstance().isValid()) {
                FaceDatabase.getInstance().rebuildIfInvalid(activity);
            }
        }



        // params[0] is the bucket name to leave out; see the classification below for how it is
        // applied.
        String cameraBucket = params[0];
        Cursor cur = null;
        try {
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.ORIENTATION,
             };
            // Sorted by DATE_TAKEN descending, so the image cap keeps the newest images.
            cur = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
            // A null cursor is logged as a handled exception and the task ends with empty lists;
            // onPostExecute still runs and delivers an empty list.
            if (cur== null) {
                HandledExceptionLoggerFactory.getLogger().logException(new Exception("Cursor returned null"));
                return null;
            }

            // On an empty cursor this leaves it after the last row, so the loop below runs zero
            // times.
            cur.moveToFirst();

            // getColumnIndexOrThrow raises IllegalArgumentException for a missing column; the
            // catch below logs it, and the lists keep whatever was already added.
            int idcol = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

            int datacol = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int orientationcol = cur.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
            int bucketcol = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            // Stops at the end of the cursor, at maxImages combined, or when the task is
            // cancelled.
            while(!cur.isAfterLast() && faceImages.size()+cameraImages.size()+otherImages.size() < maxImages && !isCancelled()) {
                long mediaId = cur.getLong(idcol);
                String data = cur.getString(datacol);
                String bucket = cur.getString(bucketcol);

                // A row with no bucket name is treated as the Camera bucket.
                if (bucket == null) {
                    bucket = "Camera";
                }
                
                ImageInfo imageData = new ImageInfo(mediaId, data);
                imageData.orientation = cur.getInt(orientationcol);
                
                // The order of checks decides the group: face comes before Camera, then Camera,
                // then other. A row in the excluded bucket is dropped unless that bucket is also
                // named Camera (case-insensitive), in which case it goes into the camera list.
                // Example: with the excluded bucket Screenshots, a face photo in Screenshots lands
                // in no list.
                if (isFaceImage(data) && !bucket.equalsIgnoreCase(cameraBucket)) {
                    imageData.setSource(ImageInfo.Source.Face);
                    faceImages.add(imageData);
                } else if (bucket.equalsIgnoreCase("Camera")) {
                    imageData.setSource(ImageInfo.Source.Camera);
                    cameraImages.add(imageData);
                } else if (!bucket.equalsIgnoreCase(cameraBucket)) {
                    imageData.setSource(ImageInfo.Source.Other);
                    otherImages.add(imageData);
                }
                
                cur.moveToNext();
            }
        } catch (IllegalArgumentException e) {
            Log.logTrace(logTag, e.getMessage());
        } finally {
            // The cursor is closed on every exit path, including the early null-cursor return and
            // the caught exception.
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        // Skips delivery when the activity is finishing or destroyed, so the listener is not
        // called for a closed screen.
        if (AndroidUtil.isFinishingOrDestroyed(activity)) {
            return;
        }
        
        // Appends camera and then other images to the face list, so the delivered list reads
        // faces, camera, others, each newest first. The face list object itself is what the
        // listener receives.
        faceImages.addAll(cameraImages);
        faceImages.addAll(otherImages);
        listener.onImagesLoaded(faceImages);
    }
}
