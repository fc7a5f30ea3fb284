/*
 * Runs slideshow storage maintenance on a background thread when an alarm broadcast arrives.
 * onReceive hands the application context to a new low-priority thread, and that thread calls
 * cleanUp. cleanUp works in ordered passes. It removes slideshows listed as deleted or lacking a
 * default file, creates missing thumbnails, and deletes zip files in the external files directory.
 * Then, for each remaining slideshow, it copies remote images into the slideshow folder and
 * deletes files that nothing references. Content-pack cleanup runs last. Failures in the
 * thumbnail, zip and per-slideshow steps are logged and do not stop the later passes.
 */
package com.ixneren.slideshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.ixneren.common.Benchmark;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.NonDocumentImagesCopier;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.content.packs.ContentPacksInstaller;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * called by alarm to clean up old files
 */
public class CleanUpAlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = CleanUpAlarmBroadcastReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.logDebug(TAG, "Received intent action: "+intent.getAction());

        // The application context outlives this call, so the thread can keep using it after
        // onReceive has returned.
        final Context appContext = context.getApplicationContext();
        // The work runs on its own thread, so onReceive returns at once and the disk and bitmap
        // work stays off the main thread.
        new Thread("CleanUpTask"){
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                cleanUp(appContext);
            }
        }.start();
    }

    public static void cleanUp(Context context){
        HandledExceptionLogger errorReporter = HandledExceptionLoggerFactory.getLogger();
        errorReporter.logMessage("Started clean up task");
        Benchmark stopwatch = Benchmark.start("clean up");

        Files.createNoMediaFile(context.getExternalFilesDir(null));

        // Slideshows listed as deleted are removed first, so the later passes never thumbnail or
        // scan them.
        List<String> slideshowIds = Files.listSlideshows(context, Files.SlideshowType.DELETED);
        for (String slideshowId : slideshowIds){
            Files.deleteSlideshow(context, slideshowId);
        }

        // The list is taken again after the deletions, so removed ids are not revisited. Passing
        // null instead of a type is how the code asks for the wider listing.
        slideshowIds = Files.listSlideshows(context, null);
        for (String slideshowId : slideshowIds){
            // A slideshow with no default file is deleted rather than repaired.
            if (!Files.hasDefaultFile(context, slideshowId)){
                Files.deleteSlideshow(context, slideshowId);
            } else {
                // A thumbnail is made only when none exists yet. A failure is logged and the
                // slideshow is kept.
                if (!Files.hasThumb(context, slideshowId)){
                    try {
                        Files.saveThumb(context, slideshowId,
                                SlideshowRenderer.createSquareIcon(context, Files.loadSlideshow(context, slideshowId), slideshowId));
                    } catch (Throwable t){
                        errorReporter.logException(t);
                    }
                }
            }
        }

        // delete zip files
        try {
            File slideshowsDir = context.getExternalFilesDir(null);
            if (slideshowsDir != null) {
                // The filter tests only the ending and not the extension dot. Both "export.zip"
                // and "backupzip" match.
                String[] zipFiles = slideshowsDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith("zip");
                    }
                });
                // File.list returns null when the directory cannot be read, so that case deletes
                // nothing.
                if (zipFiles != null) {
                    for (String zipFile : zipFiles) {
                        errorReporter.logMessage(TAG + ": deleting zip file: " + zipFile);
                        File f = new File(slideshowsDir, zipFile);
                        // The boolean from delete is ignored. A file that fails to delete stays
                        // and is retried on the next run.
                        f.delete();
                    }
                }
            }
        } catch (Throwable e){
            errorReporter.logException(e);
        }

        // copy remote images locally and delete the files no slideshow uses
        slideshowIds = Files.listSlideshows(context, null);
        for (String slideshowId : slideshowIds){
            try {
                String slideshowDir = Files.getSlideshowDir(context, slideshowId);
                Slideshow slideshow = Files.loadSlideshow(context, slideshowId);

                // A slideshow that fails to load is treated as corrupt. It is deleted and
                // reported, and the loop moves to the next id.
                if (slideshow == null){
                    Files.deleteSlideshow(context, slideshowId);
                    errorReporter.logException(new IllegalStateException("Deleted corrupted slideshow: "+slideshowId));
                    continue;
                }

                // The set holds bare file names inside the slideshow folder that deleteUnusedFiles
                // must keep. The voice-over name is added exactly as stored.
                Set<String> slideshowFiles = new HashSet<>();
                if (slideshow.getVoiceOverFileName() != null) {
                    slideshowFiles.add(slideshow.getVoiceOverFileName());
                }

                for (Slide slide : slideshow.getSlides()) {
                    Image background = slide.getBackground();
                    if (background != null) {
                        collectImageFiles(slideshowFiles, background, slideshowDir);
                        cacheRemoteImage(context, slideshowDir, background);
                    }

                    for (Image topImage : slide.getTopImages()) {
                        cacheRemoteImage(context, slideshowDir, topImage);
                        collectImageFiles(slideshowFiles, topImage, slideshowDir);
                    }
                }

                Image customBackgroundImage = slideshow.getCustomBackgroundImage();
                if (customBackgroundImage != null) {
                    collectImageFiles(slideshowFiles, customBackgroundImage, slideshowDir);
                    cacheRemoteImage(context, slideshowDir, customBackgroundImage);
                }
                Files.deleteUnusedFiles(context, slideshowId, slideshowFiles);

            } catch (Throwable t){
                errorReporter.logException(t);
            }
        }


        // Pack leftovers are cleaned last, after all slideshow storage work.
        ContentPacksInstaller installer = ContentPacksManager.getInstance().getInstaller();
        if (installer != null) {
            installer.cleanUp(context);
        }

        stopwatch.stop();
        Log.logDebug(TAG, stopwatch.toString());
    }

    /**
     * Turns image paths into kept file names. With dir "/x/s1", "file:a.jpg" yields "a.jpg" and
     * "/x/s1/b.png" yields "b.png". Any other path, such as a remote one, adds nothing. The
     * filtered path, when present, is handled the same way.
     */
    private static void collectImageFiles(Set<String> fileNames, Image image, String dir) {
        String path = image.getPath();
        if (path.startsWith("file:")) {
            fileNames.add(path.substring("file:".length()));
        } else if (path.startsWith(dir)) {
            fileNames.add(path.substring(path.lastIndexOf('/') + 1));
        }

        String filteredPath = image.getFilteredPath();
        if (filteredPath != null) {
            if (filteredPath.startsWith("file:")) {
                fileNames.add(filteredPath.substring("file:".length()));
            } else if (filteredPath.startsWith(dir)) {
                fileNames.add(filteredPath.substring(filteredPath.lastIndexOf('/') + 1));
            }
        }
    }

    /**
     * Copies an image into dir only when it is a non-video with a path that is not a file:,
     * sticker:, or animated_sticker: reference and not already under dir. The copy is started in
     * the background and is not awaited.
     */
    private static void cacheRemoteImage(Context context, String dir, Image image) {
        if (image.getType() == Image.TYPE_VIDEO) {
            return;
        }

        String path = image.getPath();
        if (path == null){
            return;
        }
        if (path.startsWith("file:")) {
            return;
        }

        if (path.startsWith("sticker:")){
            return;
        }

        if (path.startsWith("animated_sticker:")){
            return;
        }

        if (path.startsWith(dir)){
            return;
        }

        NonDocumentImagesCopier.copyInBackground(path, dir, com.ixneren.common.android.Files.createTempFile(context));
    }
}
