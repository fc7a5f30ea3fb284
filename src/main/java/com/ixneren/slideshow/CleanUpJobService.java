/*
 * Runs a periodic maintenance pass over stored slideshows on a background thread started by the
 * job dispatcher. schedule registers a recurring daily job, and onStartJob starts a thread that
 * calls cleanUpFiles and reports the job finished whether that call returns or throws.
 * cleanUpFiles first removes slideshows that are deleted or lack their default file, renders
 * missing thumbnails, and deletes zip files from the external files folder. It then collects the
 * file names each remaining slideshow still references, starts copies of images stored outside its
 * folder, and passes the names to deleteUnusedFiles, before asking any content packs installer to
 * reinstall broken packs.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.os.Process;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.ixneren.common.Benchmark;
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

public class CleanUpJobService extends JobService {

	private static final String TAG = CleanUpJobService.class.getSimpleName();

    /**
     * A "file:" path contributes everything after its five-character prefix, so "file:a.jpg" gives
     * "a.jpg". A path under slideshowDir contributes only the part after its last slash, and any
     * other path contributes nothing. The main path is dereferenced directly, while the filtered
     * path may be null.
     */
    private static void collectFileNames(Set<String> fileNames, Image image, String slideshowDir){
        String imgPath = image.getPath();
        if(imgPath.startsWith("file:")){
            fileNames.add(imgPath.substring(5));
        }else if(imgPath.startsWith(slideshowDir)){
            fileNames.add(imgPath.substring(imgPath.lastIndexOf('/') + 1));
        }

        String filteredPath = image.getFilteredPath();
        if(filteredPath != null){
            if(filteredPath.startsWith("file:")){
                fileNames.add(filteredPath.substring(5));
            }else if(filteredPath.startsWith(slideshowDir)){
                fileNames.add(filteredPath.substring(filteredPath.lastIndexOf('/') + 1));
            }
        }
    }

	/**
	 * Deletes the files that no longer need to be there and makes sure all files we want to be
	 * there are indeed present.
	 */
	public static void cleanUpFiles(Context context){
		// The class lock serializes every call, so a scheduled run and a direct call never work on
		// the files at the same time.
		synchronized (CleanUpJobService.class){
			Log.noOp();

			HandledExceptionLoggerFactory.getLogger().logMessage("Started clean up task");
			Benchmark bm = Benchmark.start("clean up");

            Files.createNoMediaFile(context.getExternalFilesDir(null));

			for(String slideshowId : Files.listSlideshows(context, Files.SlideshowType.DELETED)){
				Files.deleteSlideshow(context, slideshowId);
			}

			// A slideshow without its default file is deleted; if it has one but no thumb, a
			// square icon is rendered from it, and any failure is only logged so the pass
			// continues.
			for(String slideshowId : Files.listSlideshows(context, null)){
				if(Files.hasDefaultFile(context, slideshowId)){
					if(!Files.hasThumb(context, slideshowId)){
						try{
                            Files.saveThumb(context, slideshowId,
                                    SlideshowRenderer.createSquareIcon(context, Files.loadSlideshow(context, slideshowId), slideshowId)
                            );
                        }catch(Throwable t){
                            HandledExceptionLoggerFactory.getLogger().logException(t);
                        }
					}
				}else{
					Files.deleteSlideshow(context, slideshowId);
				}
			}

			try {
				File folder = context.getExternalFilesDir(null);
				if(folder != null) {
					// The filter matches any name ending in "zip", including names without a dot
					// before it.
					String[] files = folder.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith("zip");
						}
					});
					if(files != null) {
						for (String file : files) {
							HandledExceptionLoggerFactory.getLogger().logMessage(TAG + ": deleting zip file: " + file);
							new File(folder, file).delete();
						}
					}
				}
			}catch (Throwable t){
				HandledExceptionLoggerFactory.getLogger().logException(t);
			}


			// Listing again sees only the slideshows that survived the deletions above. Each
			// slideshow has its own try, so a failure is logged and the next one is still
			// processed.
			for(String slideshowId : Files.listSlideshows(context, null)){
			    try {
                    String slideshowDir = Files.getSlideshowDir(context, slideshowId);
                    Slideshow ss = Files.loadSlideshow(context, slideshowId);
                    // A slideshow whose model loads as null is deleted outright and reported as
                    // corrupted.
                    if(ss == null){
                        Files.deleteSlideshow(context, slideshowId);
                        HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Deleted corrupted slideshow: " + slideshowId));
                        continue;
                    }

                    // fileNames is the set of names handed to deleteUnusedFiles as still in use:
                    // the voice-over file plus every background, top image and custom background
                    // name.
                    Set<String> fileNames = new HashSet<>();
                    if(ss.getVoiceOverFileName() != null){
                        fileNames.add(ss.getVoiceOverFileName());
                    }
                    List<Slide> slides = ss.getSlides();
                    for(Slide slide : slides){
                        Image background = slide.getBackground();
                        if(background != null) {
                            collectFileNames(fileNames, background, slideshowDir);
							copyExternalImage(context, slideshowDir, background);
                        }
                        List<Image> imgs = slide.getTopImages();
                        for(Image img : imgs){
							copyExternalImage(context, slideshowDir, img);

                            collectFileNames(fileNames, img, slideshowDir);
                        }
                    }

                    Image customBackgroundImage = ss.getCustomBackgroundImage();
                    if(customBackgroundImage != null){
                        collectFileNames(fileNames, customBackgroundImage, slideshowDir);
                        copyExternalImage(context, slideshowDir, customBackgroundImage);
                    }

                    Files.deleteUnusedFiles(context, slideshowId, fileNames);
                }catch (Throwable t){
                    HandledExceptionLoggerFactory.getLogger().logException(t);
                }
			}

            ContentPacksInstaller installer = ContentPacksManager.getInstance().getInstaller();
            if (installer != null) {
                installer.reinstallBrokenPacks(context);
            }

			bm.stop();
			bm.toString();
		}
	}

	/**
	 * Copies an image that lives outside the slideshow folder into it.
	 */
	private static void copyExternalImage(Context context, String slideshowDir, Image img) {
		// Videos are never copied, and neither is a null path, a "file:" or sticker path, or a
		// path already inside slideshowDir. Every other image gets its own new temp file for the
		// background copy.
		if(img.getType() == Image.TYPE_VIDEO){
			return;
		}
		String imgPath = img.getPath();
		if(imgPath == null || imgPath.startsWith("file:") || imgPath.startsWith("sticker:") || imgPath.startsWith("animated_sticker:") ||
				imgPath.startsWith(slideshowDir)){
			return;
		}

		NonDocumentImagesCopier.copyInBackground(imgPath, slideshowDir, com.ixneren.common.android.Files.createTempFile(context));

	}

	/**
	 * Runs the clean-up about once a day, also after reboots; scheduling again replaces the job.
	 */
	public static void schedule(Context context) {
		// The window opens after 86400 seconds and closes daySeconds / 24 = 3600 seconds later, so
		// each run falls between 24 and 25 hours after the last one. With a fixed tag and
		// setReplaceCurrent(true), calling schedule again replaces the existing job.
		final int daySeconds = 24 * 60 * 60;
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
		Job job = dispatcher.newJobBuilder().setService(CleanUpJobService.class).setTag("clean-up-job-service")
				.setRecurring(true).setLifetime(Lifetime.FOREVER).setReplaceCurrent(true)
				.setTrigger(Trigger.executionWindow(daySeconds, daySeconds + daySeconds / 24)).build();
		try {
			dispatcher.mustSchedule(job);
		} catch (FirebaseJobDispatcher.ScheduleFailedException e) {
			// A scheduling failure is only logged, so no job exists until schedule succeeds on a
			// later call.
			HandledExceptionLoggerFactory.getLogger().logException(e);
		}
	}

	@Override
	public boolean onStartJob(final JobParameters jobParameters) {
		Log.noOp();

		final Context appContext = getApplicationContext();

		Thread thread = new Thread("CleanUpTask"){
			@Override
			public void run() {
				// Background priority keeps this file work from competing with foreground threads.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try {
					cleanUpFiles(appContext);
				}finally {
					// The finally block reports completion even when cleanUpFiles throws, and
					// false asks for no retry of this run. The recurring trigger still starts
					// later runs.
					jobFinished(jobParameters, false);
				}

			}
		};

		thread.start();

		// The work continues on the background thread
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		Log.logWarning(TAG, "Stop requested");
		// Returning false asks for no retry, and the cleanup thread is not interrupted, so it
		// keeps running until it finishes.
		return false;
	}

}
