/*
 * Reads the size, rotation, duration and audio presence of videos by URI through
 * MediaMetadataRetriever and keeps them in a file-backed PersistentHashMap, so a video found in
 * the file is not probed again. init must run before getInstance; it builds the single instance
 * and loads the file. Every public getter locks the instance and looks the URI up in the map. On a
 * miss it probes the video, stores the result under short keys and saves the whole map.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.ixneren.common.PersistentHashMap;
import com.ixneren.common.android.Log;
import android.util.Size;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a persistent cache of attributes of video files.
 */
public class VideoAttributesCache {
    private static final String TAG = "VideoAttributesCache";

    /**
     * Set only inside init, under the class lock; volatile so that getInstance sees the instance
     * once it is published.
     */
    private static volatile VideoAttributesCache instance;

    private PersistentHashMap<String, Map<String, Object>> cache;
    private Context context;

    private VideoAttributesCache(Context context) {
        this.context = context;
    }

    /**
     * A miss calls loadAttributes, which adds the entry to the cache and saves it; every caller
     * here already holds the instance lock.
     */
    private Map<String, Object> getAttributes(String videoUri) throws IOException {
        Map<String, Object> attributes = cache.get(videoUri);
        if (attributes == null) {
            attributes = loadAttributes(videoUri);
        }
        return attributes;
    }

    public static VideoAttributesCache getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must call init before getting instance.");
        }

        return instance;
    }

    public static void init(Context context, final String cacheFilePath) {
        synchronized (VideoAttributesCache.class) {
            // A later call finds an instance and is ignored, along with its context and path.
            if (instance == null) {
                VideoAttributesCache created = new VideoAttributesCache(context);

                created.cache = new PersistentHashMap<String, Map<String, java.lang.Object>>(cacheFilePath);
                created.cache.load();
                instance = created;
            }
        }

    }

    private Map<String, Object> loadAttributes(String videoUri) throws IOException {
        synchronized (this) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Any failure, including a metadata value that is absent or not a number and so fails
            // to parse, is rethrown as an IOException naming the URI. The retriever is released in
            // every case.
            try {
                Uri uri = Uri.parse(videoUri);
                retriever.setDataSource(context, uri);

                int fileWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int fileHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int rotationDegrees = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                // Only whether the audio key has a value is kept, not the value itself.
                boolean hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != null;

                Map<String, Object> attributes = new HashMap<String, Object>();

                // Rotated by a quarter turn: swap the dimensions
                if (rotationDegrees % 180 == 90) {
                    // For example, a 1920 by 1080 stream with rotation 90 or 270 is stored as 1080
                    // by 1920, so getAspectRatio returns 0.5625.
                    int width = fileWidth;
                    fileWidth = fileHeight;
                    fileHeight = width;
                }

                attributes.put("w", fileWidth);
                attributes.put("h", fileHeight);
                attributes.put("r", rotationDegrees);
                attributes.put("d", duration);
                attributes.put("a", hasAudio);

                cache.put(videoUri, attributes);
                // The full map is written out after every new entry.
                cache.save();
                return attributes;
            } catch (Throwable throwable) {
                throw new IOException("Failed to read video file at : " + videoUri, throwable);
            } finally {
                retriever.release();
            }
        }
    }

    public long getDuration(String videoUri) throws IOException {
        synchronized (this) {
            Map<String, Object> attributes = getAttributes(videoUri);
            return (Long) attributes.get("d");
        }
    }

    public int getRotation(String videoUri) throws IOException {
        synchronized (this) {
            Map<String, Object> attributes = getAttributes(videoUri);
            return (Integer) attributes.get("r");
        }
    }

    public Size getSize(String videoUri) throws IOException {
        synchronized (this) {
            Map<String, Object> attributes = getAttributes(videoUri);
            return new Size((Integer) attributes.get("w"), (Integer) attributes.get("h"));
        }
    }

    public float getAspectRatio(String videoUri) throws IOException {
        synchronized (this) {
            Map<String, Object> attributes = getAttributes(videoUri);
            // Width over height after the rotation swap, so an upright 1280 by 720 video gives
            // about 1.78.
            return (Integer) attributes.get("w") / (float) ((Integer) attributes.get("h"));
        }
    }

    public float getAspectRatioOrDefault(String videoUri, float defaultRatio) {
        synchronized (this) {
            try {
                // Only IOException is logged and replaced by the fallback; other exception types
                // still reach the caller.
                return getAspectRatio(videoUri);
            } catch (IOException error) {
                Log.logError(TAG, "error getting ratio: " + videoUri, error);
                return defaultRatio;
            }
        }
    }

    public boolean hasAudio(String videoUri) throws IOException {
        synchronized (this) {
            Map<String, Object> attributes = getAttributes(videoUri);
            Object hasAudioObject = attributes.get("a");
            // Entries without the audio flag are dropped and loaded again.
            if (hasAudioObject == null) {
                cache.remove(videoUri);
                // The reload probes the video again and saves a fresh entry that always carries
                // the flag.
                hasAudioObject = getAttributes(videoUri).get("a");
            }
            return (Boolean) hasAudioObject;
        }
    }
}
