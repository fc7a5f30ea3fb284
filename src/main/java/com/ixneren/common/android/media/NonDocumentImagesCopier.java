/*
 * Copies a file into a target directory on one background thread and lets callers find that copy
 * later. The copy's name is the source's full path with every "/" turned into "_".
 * copyInBackground returns early if the source is missing, already lies under the directory, or
 * already has a copy. Otherwise it queues a job that writes to a temporary path and renames the
 * result onto the target. resolveLocalPath builds the name with the same buildCopyPath, so it
 * finds exactly what the copier wrote.
 */
package com.ixneren.common.android.media;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Copies files into a given directory in the background, under a name made from their full path.
 */
public class NonDocumentImagesCopier {
	private static final String TAG = NonDocumentImagesCopier.class.getSimpleName();
	/**
	 * A single-thread executor runs queued copies one after another in submission order, so jobs
	 * that share a tempPath never overlap.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();


	private static String findExistingCopy(String dir, String fullPath) {
		String copyPath = buildCopyPath(dir, fullPath);
		if (FileUtil.fileExists(copyPath)) {
			return copyPath;
		}
		
		return null;
	}

	private static String buildCopyPath(String dir, String fullPath) {
		// Flattens the full path into one file name, e.g. "/sdcard/a/b.jpg" becomes
		// "_sdcard_a_b.jpg" inside dir.
		String flatFileName = fullPath.replaceAll("/", "_");
		return FileUtil.joinPaths(dir, flatFileName);
	}

	/**
	 * Returns the copy of the file in the given directory if one exists, else the given path.
	 */
	public static String resolveLocalPath(String dir, String fullPath) {
		// A plain string prefix test: any path whose text begins with dir is returned unchanged
		// without touching the disk.
		if (fullPath.startsWith(dir)) {
			// already local
			return fullPath;
		}
		String localPath = findExistingCopy(dir, fullPath);
		if (localPath != null) {
			return localPath;
		} else {
			return fullPath;
		}
	}

	public static void copyInBackground(final String fullPath, final String dir, final String tempPath) {
		final HandledExceptionLogger log = HandledExceptionLoggerFactory.getLogger();
		// The source is checked on the calling thread; a missing file is logged and nothing is
		// queued.
		if (!new File(fullPath).exists()) {
			log.logMessage("Can't copy " + fullPath + " to document dir because it is already gone");
			return;
		}
		
		if (fullPath.startsWith(dir)) {
			//nothing to do
			return;
		}

		// The target existence check happens at submit time, before the job runs.
		final File targetFile = new File(buildCopyPath(dir, fullPath));
		if (targetFile.exists()) {
			// already copied
			return;
		}
		
		
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// Lowers the worker thread's priority so the copy competes less with foreground
				// work.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				try {
					// Copying to tempPath first and renaming afterwards means the target name only
					// appears once the copy has finished; a failed rename is logged but not
					// retried.
					FileUtil.copyFilePath(fullPath, tempPath);
					File tempFile = new File(tempPath);
					if (!tempFile.renameTo(targetFile)) {
						log.logMessage("Failed moving: " + tempFile.getAbsolutePath() + " to: " + targetFile.getAbsolutePath());
					}
				} catch (Throwable t) {
					Log.logError(TAG, "Failed copying file from: " + fullPath + " to: " + tempPath, t);
					log.logException(t);
					// On any failure the target is removed so no stale copy is left behind, and
					// the finally block removes the temp file whether the job succeeded or failed.
					FileUtil.deleteFile(targetFile.getAbsolutePath());
				} finally {
					FileUtil.deleteFile(tempPath);
				}
			}
		});
	}
}
