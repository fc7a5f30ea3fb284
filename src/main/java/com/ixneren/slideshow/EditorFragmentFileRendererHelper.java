/*
 * Copies a finished slideshow render from its cache path to the saved video path, and records
 * which video settings produced it. createFinalizingListener gives the rendering service a
 * listener bound to this helper's document id. When that document's render stops, the listener
 * deletes the cached file. When the render completes, the listener logs size and bitrate, copies
 * the cache to the destination and writes a config key beside it. hasMatchingConfig later compares
 * that saved key with one built from the current prefs.
 */
package com.ixneren.slideshow;

import android.Manifest;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.ixneren.common.FileUtil;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.video.rendering.VideoQuality;
import com.ixneren.video.rendering.VideoRenderingClient;
import com.ixneren.video.rendering.VideoRenderingService;

import java.io.File;
import java.io.IOException;

/**
 * Helps EditorFragment render a document's video to a file.
 * It is built around a renderingClient and the document id to render.
 */
class EditorFragmentFileRendererHelper {
    private static final String TAG = EditorFragment.class.getSimpleName();

    private String documentId;
    private Editor editor;
    private VideoRenderingClient renderingClient;

    EditorFragmentFileRendererHelper(String documentId, Editor editor, VideoRenderingClient renderingClient) {
        this.documentId = documentId;
        this.editor = editor;
        this.renderingClient = renderingClient;
    }

    /**
     * Each call builds a new listener that reads the video settings at that moment, so the key
     * written after rendering reflects the prefs when the listener was created, not when rendering
     * finished.
     */
    VideoRenderingService.VideoRenderingFinalizingListener createFinalizingListener(Context context) {
        return new VideoRenderingFileListener(context);
    }

    /**
     * Returns whether the config file saved with the rendered video matches the current
     * video settings (quality and encoding, from prefs).
     */
    boolean hasMatchingConfig(Context context) {
        String configFile = com.ixneren.slideshow.Files.getConfigPath(context, documentId);
        // A missing config file returns false without building a key or reading anything.
        if (!new File(configFile).exists()) {
            return false;
        } else {
            String configKey = new VideoConfigurationFlags(context).toConfigKey();
            try {
                // The whole file text must equal the key, so a key "Q01" only matches a file
                // holding exactly "Q01". A read failure is logged and treated as a mismatch.
                return StringUtil.equalsNullSafe(configKey, FileUtil.readTextFile(configFile));
            } catch (IOException e) {
                HandledExceptionLoggerFactory.getLogger().logException(e);
                return false;
            }
        }
    }


    /**
     * Ignores callbacks for any other document id. For its own id, it detaches itself from the
     * service before doing its work.
     */
    private class VideoRenderingFileListener implements VideoRenderingService.VideoRenderingFinalizingListener {
        private VideoConfigurationFlags configFlags;
        private Context context;

        private VideoRenderingFileListener(Context context) {
            this.context = context;
            configFlags = new VideoConfigurationFlags(context);
        }

        private void writeConfigFile(Context context) {
            String configFile = com.ixneren.slideshow.Files.getConfigPath(context, documentId);
            String configKey = configFlags.toConfigKey();
            try {
                FileUtil.writeStringToFile(configFile, configKey);
            } catch (IOException e) {
                // without the config file, hasMatchingConfig reports no match
            }
        }

        private void logRenderingBitrate(Context context) {
            try {
                AnalyticsBase analytics = AnalyticsFactory.getAnalytics();
                Slideshow slideshow = editor.getSlideshow();
                File file = new File(com.ixneren.slideshow.Files.getRenderedVideoPath(context, documentId));
                // Bits divided by seconds, then by one million, truncated to an int. For example,
                // 30,000,000 bytes over 60,000 ms gives 240,000,000 bits / 60 s = 4,000,000 bps,
                // which is logged as 4.
                int mbps = (int) (file.length() * 8 / (SlideshowRenderer.getTotalDurationMs(slideshow) / 1000f) / 1E6);
                analytics.trackUserEventWithParams("sharedSlideshowMbps", String.valueOf(mbps));
            } catch (Throwable th) {
                HandledExceptionLoggerFactory.getLogger().logException(th);
            }
        }

        @Override
        public void onRenderingStopped(String docId) {
            // Rendering was stopped, so the cache file for this document is removed instead of
            // being copied.
            if (docId.equals(documentId)) {
                renderingClient.getService().clearFinalizingListener();

                FileUtil.deleteFile(Files.getRenderedVideoPath(context, documentId));
            }
        }

        @Override
        public IOException checkResult(String docId) {
            // Returns the copy failure, or null both when the copy succeeded and when the callback
            // was for another document.
            if (docId.equals(documentId)) {
                renderingClient.getService().clearFinalizingListener();

                String videoFile = Files.getRenderedVideoPath(context, documentId);
                HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();

                try {
                    long fs = new File(videoFile).length();
                    String formattedFileSize = FileUtil.formatFileSize(fs);
                    AnalyticsFactory.getAnalytics().trackUserEventWithParams("sharedSlideshowFileSize", formattedFileSize);
                    logRenderingBitrate(context);

                    String savedFilePath = com.ixneren.slideshow.Files.getVideoPath(context, documentId);
                    logger.logKeyValue("Output file path", savedFilePath);

                    File savedFile = new File(savedFilePath);
                    // A folder at the destination is removed along with its contents, and an
                    // existing file is deleted, so the copy always starts from a freshly created
                    // file.
                    if (savedFile.isDirectory()) {
                        logger.logException(new IllegalStateException("Found dest slideshow which is a folder, deleted it"));
                        FileUtil.deleteDirectory(savedFilePath);
                    } else {
                        logger.logMessage("Deleted an existing file!");
                        if (savedFile.exists()) {
                            savedFile.delete();
                        }
                    }
                    // createNewFile returns false when the file already exists; only the log
                    // message differs.
                    boolean wasCreated = savedFile.createNewFile();
                    logger.logMessage((wasCreated ? "Output file created " : "Output file already existing ") + savedFile.getPath());

                    FileUtil.copyFile(new File(videoFile), savedFile);
                } catch (IOException e) {
                    // Free storage and write permission are logged alongside the failure, and the
                    // exception is returned rather than thrown.
                    Log.logError(TAG, "Failed to copy rendered video file to gallery.", e);
                    logger.logKeyValue("Free External Storage", String.valueOf(AndroidUtil.getFreeExternalStorage()));
                    logger.logKeyValue("Has storage permission", String.valueOf(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
                    logger.logException(e);
                    // Returning here skips writing the config key, so a failed copy never records
                    // a key for the current settings.
                    return e;
                } finally {
                    // Runs on success and failure alike, so the cache file is dropped even after a
                    // failed copy, unless the debug setting keeps it.
                    if (!DebugSettings.Slideshow.shouldKeepVideoCache()) {
                        FileUtil.deleteFile(videoFile);
                    }
                }

                // save the config key, so hasMatchingConfig can tell this file matches the current settings
                writeConfigFile(context);
                return null;
            }
            return null;
        }
    }

    /**
     * Video settings that change how the rendered file looks. The rendered file only matches
     * when its saved config key equals the one built from the current settings.
     */
    private class VideoConfigurationFlags {

        private VideoQuality quality;
        private boolean stabilized;
        private boolean noAds;

        /**
         * Appends two digit flags to the quality code: stabilized gives "0", otherwise "1"; noAds
         * false gives "1", otherwise "0". With code "Q", stabilized true and noAds false, the key
         * is "Q01".
         */
        private String toConfigKey() {
            return new StringBuilder()
                    .append(quality.getCode())
                    .append(stabilized ? "0" : "1")
                    .append(!noAds ? "1" : "0")
                    .toString();
        }

        /**
         * stabilized holds the hardware-encoding pref and noAds holds the HEVC pref, so changing
         * either pref changes the key.
         */
        private VideoConfigurationFlags(Context context) {
            Prefs prefs = Prefs.getInstance(context);
            quality = prefs.getVideoQuality();
            stabilized = prefs.isUseHardwareEncoding();
            noAds = prefs.getUseHevc();
        }
    }
}
