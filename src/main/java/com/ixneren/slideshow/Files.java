/*
 * Maps each slideshow document id to its own directory under the app files root and reads and
 * writes the files kept there: the serialized slideshow "def", its ".1" backup, two thumbnails, a
 * config file and a rendered video. Saving first turns the current data file into the backup and
 * then writes the new one. Loading falls back to the backup when the main file fails, then copies
 * the backup over the main file. A document id starts with a type prefix that sets its
 * SlideshowType, and listing filters directories by that prefix and sorts them by the data file's
 * modification time. Path getters built on getSlideshowDir return null when the files root is
 * unavailable, and callers treat that null as nothing to do.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.ixneren.common.FileUtil;
import com.ixneren.common.StringGenerator;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowSerializer;
import com.ixneren.slideshow.moviestyle.Director;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class Files extends com.ixneren.common.android.Files {
	
	public enum SlideshowType {
		/**
		 * USER_GENERATED has an empty prefix, which every id starts with, so getSlideshowType
		 * skips it and uses it only as the fallback.
		 */
		USER_GENERATED(""), PHOTOHOOT("_ps_"), DELETED("_x_");
		
		private String prefix;
		
		private SlideshowType(String prefix) {
			this.prefix = prefix;
		}
		
		String getPrefix() {
			return prefix;
		}
	}
	
	private static final String logTag = "Files";

	/**
	 * Chooses between the main data file and its ".1" backup in loadSlideshowFile.
	 */
	private enum FileType {
		CURRENT, BACKUP
	}
	
	/**
	 * Directory names are this prefix followed directly by the document id with no separator, e.g.
	 * id "_ps_abc" gives "slideshows_ps_abc"; listSlideshows strips this length to get the id
	 * back.
	 */
	private static String slideshowDirPrefix = "slideshows";
	
	/**
	 * Result of the video directory check in getVideoPath. It is null until the first call and
	 * then reused by later calls.
	 */
	private static Boolean directoryReady;

	/**
	 * Appends ".1", e.g. ".../def" becomes ".../def.1".
	 */
	private static String backupFileName(String fileName) {
		return fileName + ".1";
	}
	/**
	 * If FileWriter throws FileNotFoundException, the error is logged and the file is created
	 * explicitly, then opened once more. If createNewFile returns false, an IOException is thrown
	 * instead.
	 */
	private static BufferedWriter createWriter(String filePath) throws IOException {
		BufferedWriter w;
		try {
			w = new BufferedWriter(new FileWriter(filePath));
		} catch (FileNotFoundException e) {

			HandledExceptionLoggerFactory.getLogger().logMessage(
					"Attempting to explicitly create the file");
			HandledExceptionLoggerFactory.getLogger().logException(e);
			File file = new File(filePath);
			if (file.createNewFile()) {
				w = new BufferedWriter(new FileWriter(file));
			} else {
				throw new IOException("Couldn't manulally create file: "
						+ filePath);
			}
		}
		return w;
	}
	
	/**
	 * File.lastModified returns 0 when the "def" file does not exist.
	 */
	public static long getLastModified(Context context, String documentId) {
		return new File(getDefaultFilePath(context, documentId)).lastModified();
	}

	static String getDefaultFilePath(Context context, String documentId) {
		return getFilePath(context, documentId, "def");
	}

	/**
	 * Fallback used by getVideoPath when the app video directory cannot be made: the Movies
	 * directory in public external storage.
	 */
	private static String getPublicVideoPath(String documentId) {
		return FileUtil.joinPaths(Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_MOVIES).getAbsolutePath(),
				getVideoFileName(documentId));
	}

	/**
	 * Joins the directory and the name with "/" and does not check whether either exists.
	 */
	static String getFilePath(Context context, String documentId, String fileName) {
		String dirPath = getSlideshowDir(context, documentId);
		if (dirPath == null) {
			return null;
		}

		return dirPath + "/" + fileName;
	}
	
	public static String getFilePathWithName(Context context, String documentId, String fileName) {
		return getFilePath(context, documentId, fileName);
	}

	/**
	 * e.g. id "abc" gives "slideshow_abc.mp4".
	 */
	private static String getVideoFileName(String documentId) {
		return "slideshow_" + documentId + ".mp4";
	}
	
	/**
	 * On the first call it tests the path that AndroidUtil.getVideoDirPath returns for "dummy.mp4"
	 * as a directory and tries to create it if it is missing. Later calls reuse that outcome to
	 * pick the app path or the public path.
	 */
	static String getVideoPath(Context context, String documentId) throws IOException {
		if (directoryReady == null) {
			String dummyFilename = AndroidUtil.getVideoDirPath(context, "dummy.mp4");
			File testDir = new File(dummyFilename);
			directoryReady = (testDir.exists() && testDir.isDirectory()) || testDir.mkdirs();
		}
		
		if (directoryReady) {
			return AndroidUtil.getVideoFilePath(context, getVideoFileName(documentId));
		} else {
			return getPublicVideoPath(documentId);	
		}
	}

	static String getLargeThumbPath(Context context, String documentId) {
		return getFilePath(context, documentId, "thumb_large.png");
	}
	
	/**
	 * Uses the same retry as createWriter, with an explicit createNewFile after
	 * FileNotFoundException, but for a binary stream.
	 */
	private static OutputStream openOutputStream(String filePath)
			throws IOException {
		OutputStream os;
		try {
			os = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) {
			HandledExceptionLoggerFactory.getLogger().logMessage(
					"Attempting to explicitly create the file");
			HandledExceptionLoggerFactory.getLogger().logException(e);
			File file = new File(filePath);
			if (file.createNewFile()) {
				os = new FileOutputStream(file);
			} else {
				throw new IOException("Couldn't manulally create file: "
						+ filePath);
			}
		}
		return os;
	}

	/**
	 * Returns null only when the files root is unavailable and does not check that the directory
	 * exists.
	 */
	public static String getSlideshowDir(Context context, String slideshowId) {
		String filesRoot = com.ixneren.common.android.Files.getRoot(context);
		if (filesRoot == null) {
			return null;
		}

		return filesRoot + "/" + slideshowDirPrefix + slideshowId;
	}

	/**
	 * Takes a directory that has already been resolved, so unlike getDefaultFilePath it never
	 * returns null.
	 */
	public static String getSlideshowFilePath(String slideshowDir) {
		return slideshowDir + "/def";
	}
	
	/**
	 * e.g. "_ps_x" gives PHOTOHOOT, "_x_y" gives DELETED, and "abc" gives USER_GENERATED. The
	 * first matching prefix in enum order wins.
	 */
	static SlideshowType getSlideshowType(String documentId) {
		for (SlideshowType type : SlideshowType.values()) {
			if (type != SlideshowType.USER_GENERATED && documentId.startsWith(type.getPrefix())) {
				return type;
			}
		}
		
		// default:
		return SlideshowType.USER_GENERATED;
	}

	public static String getThumbPath(Context context, String documentId) {
		return getFilePath(context, documentId, "thumb.png");
	}
	
	static String getRenderedVideoPath(Context context, String documentId) {
		return getFilePath(context, documentId, "tmp_rendered.mp4");
	}

	/**
	 * Counts only directories whose "def" file exists, as listSlideshows decides.
	 */
	public static int countSlideshows(Context context, SlideshowType type) {
		return listSlideshows(context, type).size();
	}


	static String getConfigPath(Context context, String documentId) {
		return getFilePath(context, documentId, "slideshow_config.txt");
	}

	/**
	 * Reports whether a slideshow document has its main data file.
	 */
	static boolean hasDefaultFile(Context context, String documentId) {
		String path = getDefaultFilePath(context, documentId);
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Reports whether a slideshow document has a large thumbnail.
	 */
	static boolean hasLargeThumb(Context context, String documentId) {
		String path = getLargeThumbPath(context, documentId);
		if (path == null) {
			return false;
		}
		
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Reports whether a slideshow document has a thumbnail.
	 */
	static boolean hasThumb(Context context, String documentId) {
		
		String path = getThumbPath(context, documentId);
		if (path == null) {
			return false;
		}
		
		File f = new File(path);
		return f.exists();
	}

	/**
	 * A null type lists every type. When the root is null or cannot be listed, the result is an
	 * empty list.
	 */
	public static List<String> listSlideshows(Context context, SlideshowType type) {
		ArrayList<String> slideshowIds = new ArrayList<String>();
		
		String filesRoot = com.ixneren.common.android.Files.getRoot(context);
		if (filesRoot != null) {
			File rootDir = new File(filesRoot);
			File[] files = rootDir.listFiles();
			if (files == null) {
				return slideshowIds;
			}
			ArrayList<File> dirs = new ArrayList<File>();
			
			for (File file : files) {
				// Plain files whose names begin with the prefix are ignored.
				if (file.getName().startsWith(slideshowDirPrefix) && file.isDirectory()) {
					boolean typeOfSlideshow = true;
					if (type != null) {
						String slideshowId = file.getName().substring(slideshowDirPrefix.length());
						typeOfSlideshow = getSlideshowType(slideshowId) == type;
					}
					if (typeOfSlideshow) {
						dirs.add(file);
					}
				}
			}
			// Each timestamp is read once before sorting, so the comparator sees fixed values and
			// every listed id has an entry.
			final Map<String, Long> timestamps = new HashMap<String, Long>(dirs.size());
			for (File dir : dirs) {
				String documentId = dir.getName().substring(slideshowDirPrefix.length());
				String slideshowPath = getDefaultFilePath(context, documentId);
				
				File mainSlideshowFile = new File(slideshowPath);
				// Directories without a "def" data file are left out of the list.
				if (!mainSlideshowFile.exists()) {
					continue;
				}
				slideshowIds.add(documentId);
				timestamps.put(documentId, Long.valueOf(mainSlideshowFile.lastModified()));
			}
			
			// newest first
			Collections.sort(slideshowIds, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					// The operands are reversed for descending order, e.g. a file modified at 2000
					// ms sorts before one at 1000 ms.
					return Long.valueOf(timestamps.get(rhs)).compareTo(timestamps.get(lhs));
				}
			});
		}
		
		return slideshowIds;
	}

	/**
	 * After loading, the animation is normalized: CLEAR_FADE becomes DISSLOVE, and the director's
	 * entry transitions are applied when the first slide has none.
	 */
	static Slideshow loadSlideshow(Context context, String documentId) {
		HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
		
		logger.logMessage("Loading main slideshow file for document: " + documentId);
		Slideshow slideshow = loadSlideshowFile(context, documentId, FileType.CURRENT);
		
		if (slideshow == null) {
			logger.logMessage("Main slideshow file load failed. Loading backup slideshow file for document: " + documentId);
			slideshow = loadSlideshowFile(context, documentId, FileType.BACKUP);
			if (slideshow != null) {
				
				String dir = getSlideshowDir(context, documentId);
				if (dir != null) {
					String path = getSlideshowFilePath(dir);
					
					// Repair happens only when the main file exists. It records up to its last 100
					// characters for the report, e.g. a 250-character file logs characters 150 to
					// 249, and then copies the backup over it.
					if (FileUtil.fileExists(path)) {
						
						String eofLastChars = null;
						
						try {
							String contents = FileUtil.readTextFile(path);
							if (contents != null) {
								int l = contents.length();
								eofLastChars = l > 100 ? contents.substring(l - 100): contents;
							}
						} catch (Exception e) {
							eofLastChars = "failed to read file.";
						}
						
						// restore the main file from the backup
						try {
							// Because the backup is copied over the main file, the next load reads
							// parseable data. A copy failure is logged, and the backup that was
							// loaded is still returned.
							FileUtil.copyFilePath(backupFileName(path), path);
						} catch (IOException ioe) {
							logger.logException(ioe);
						}
						logger.logException(new Exception("Deleted corrupted document file. end of file: " + eofLastChars));
					}
				}
			} 
		}

		if (slideshow != null) {
			String animationId = slideshow.getAnimationId();
			// This assumes getAnimationId is non-null.
			if (animationId.equals(Director.Style.CLEAR_FADE.name())) {
				animationId = Director.Style.DISSLOVE.name();
				slideshow.setAnimationId(animationId);
			}
			
			Director.DirectorInfo di = Director.getDirectorInfo(animationId);
			Log.mustBeTrueWithMessage(di != null, animationId + " has no director info!");
		
			Slide firstSlide = slideshow.getSlide(0);
			if (firstSlide != null) {
				// Existing entry transitions are kept; defaults are applied only when the first
				// slide has no entry transition id.
				if (firstSlide.getEntryTransitionId() == null) {
					di.applyEntryTransitions(slideshow);
				}
			} else {
				logger.logException(new IllegalStateException("Found slideshow with null first slide. # Slides: " + slideshow.getSlides().size()));
			}
		}
		
		return slideshow;
	}

	/**
	 * Returns null when the directory is missing, the contents are null, or reading or parsing
	 * throws. Exceptions are logged and not rethrown.
	 */
	private static Slideshow loadSlideshowFile(Context context, String documentId, FileType fileType) {
		if (!slideshowExists(context, documentId)) {
			return null;
		}

		String slideshowDir = getSlideshowDir(context, documentId);
		if (slideshowDir == null) {
			return null;
		}

		try {
			String slideshowFilePath = getSlideshowFilePath(slideshowDir);
			String fileContents = FileUtil.readTextFile(fileType == FileType.BACKUP ? backupFileName(slideshowFilePath) : slideshowFilePath);
			if (fileContents == null) {
				HandledExceptionLoggerFactory.getLogger().logMessage(documentId + " serialization returned null. File Type: " + fileType);
				return null;
			}

			return SlideshowSerializer.loadSlideshow(fileContents);
		} catch (Exception e) {
			Log.logError(logTag, "Error: ", e);
			HandledExceptionLoggerFactory.getLogger().logException(e);
		}
		return null;
	}

	static void saveLargeThumb(Context context, String documentId, Bitmap bitmap) {
		saveBitmap(context, documentId, bitmap, "thumb_large.png");
	}

	/**
	 * The order is: delete the old backup, rename the current file to the backup, then write. If
	 * the write fails, the backup still holds the previous data, and loadSlideshow can fall back
	 * to it.
	 */
	static void saveSlideshowData(Context context, String documentId, String data) {
		String slideshowDir = ensureSlideshowDir(context, documentId);
		if (slideshowDir == null) {
			return;
		}

		try {
			String filePath = getSlideshowFilePath(slideshowDir);
			if (FileUtil.fileExists(filePath)) {
				String backupPath = backupFileName(filePath);
				FileUtil.deleteFile(backupPath);
				FileUtil.renameFile(filePath, backupPath);
			}
			
			BufferedWriter w = createWriter(filePath);

			try {
				w.write(data);
				w.flush();
			} finally {
				// Closing in finally releases the file even when the write throws.
				w.close();
			}
		} catch (IOException e) {
			Log.logError(logTag, "Error: ", e);
			HandledExceptionLoggerFactory.getLogger().logException(e);
		}	
	}

	static void saveThumb(Context context, String documentId, Bitmap bitmap) {
		saveBitmap(context, documentId, bitmap, "thumb.png");
	}

	/**
	 * Bitmap.compress ignores the quality value for PNG. On IOException the partly written file is
	 * deleted so that hasThumb and hasLargeThumb do not report it.
	 */
	private static void saveBitmap(Context context, String documentId, Bitmap bitmap, String fileName) {
		String slideshowDir = ensureSlideshowDir(context, documentId);
		if (slideshowDir == null) {
			return;
		}

		String filePath = FileUtil.joinPaths(slideshowDir, fileName);
		
		try {
			OutputStream os = openOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
			os.close();
		} catch (IOException e) {
			Log.logError(logTag, "Error: ", e);
			HandledExceptionLoggerFactory.getLogger().logException(e);
			FileUtil.deleteFile(filePath);
		}
	}

	/**
	 * Renames the directory from the old prefix to the new one, e.g. "_ps_abc" moved to DELETED
	 * becomes "_x_abc". It returns the new id when the rename succeeds, and otherwise the original
	 * id: when the directory is missing, the type is unchanged, or renameTo fails.
	 */
	public static String changeSlideshowType(Context context, String documentId, SlideshowType newType) {
		// move dir
		String existingDirPath = Files.getSlideshowDir(context, documentId);
		File existingDir = new File(existingDirPath);
		if (existingDir.exists()) {
			SlideshowType oldType = getSlideshowType(documentId);
			
			if (oldType != newType) {
				String data = documentId.substring(oldType.getPrefix().length());
				
				String newDocumentId = newType.getPrefix() + data;
				String newDirPath = Files.getSlideshowDir(context, newDocumentId);
				
				if (existingDir.renameTo(new File(newDirPath))) {
					documentId = newDocumentId;
				}
			}
		}
		
		return documentId;
	}

	/**
	 * The empty ".nomedia" file keeps Android media scanning out of the directory. Errors while
	 * creating it are ignored.
	 */
	static void createNoMediaFile(File filesDir) {
		File nomediaFile = new File(filesDir, ".nomedia");
		if (!nomediaFile.exists()) {
			try {
				nomediaFile.createNewFile();
			} catch(IOException e) {
			}
		}
	}
	/**
	 * Ensures that the directory that holds the slideshow files exists.
	 * @return path to slideshow dir or null if could not create it.
	 */
	static String ensureSlideshowDir(Context context, String documentId) {
		String slideshowDir = getSlideshowDir(context, documentId);
		if (slideshowDir == null) {
			return null;
		}

		File slideshowFilesDir = new File(slideshowDir);
		// mkdir creates only the last level of the path, and its result is not checked. The
		// ".nomedia" file is added only to directories made here.
		if (!slideshowFilesDir.exists()) {
			slideshowFilesDir.mkdir();
			createNoMediaFile(slideshowFilesDir);
		}

		return slideshowDir;
	}

	public static void deleteSlideshow(Context context, String documentId) {
		String slideshowDir = getSlideshowDir(context, documentId);
		if (slideshowDir == null) {
			return;
		}

		FileUtil.deleteDirectory(slideshowDir);
	}

	/**
	 * Deletes files that are neither one of the fixed names nor in usedFiles, and only when they
	 * are more than a day old.
	 */
	static void deleteUnusedFiles(Context context, String documentId, Set<String> usedFiles) {
		String slideshowDirPath = getSlideshowDir(context, documentId);
		if (slideshowDirPath == null) {
			return;
		}

		File slideshowDir = new File(slideshowDirPath);
		String[] files = slideshowDir.list();
		if (files == null) {
			return;
		}

		for (String fileName : files) {
			if (fileName.equals(".nomedia")) {
				continue;
			}

			if (fileName.equals("def")) {
				continue;
			}
			
			if (fileName.equals(Files.backupFileName("def"))) {
				continue;
			}

			if (fileName.equals("thumb.png") || fileName.equals("thumb_large.png")) {
				continue;
			}

			if (fileName.equals("slideshow_config.txt")) {
				continue;
			}

			if (usedFiles.contains(fileName)) {
				continue;
			}

			// only delete files older than a day
			File file = new File(slideshowDir, fileName);
			// 86400000 ms is 24 hours, so an unused file modified two hours ago is kept.
			if (file.lastModified() < (System.currentTimeMillis() - 86400000L)) {
				new StringBuilder().append("Deleting unused file: ").append(file.getAbsolutePath());
				file.delete();
			}
		}
	}

	static boolean slideshowExists(Context context, String documentId) {
		String slideshowDir = getSlideshowDir(context, documentId);
		if (slideshowDir == null) {
			return false;
		}

		File f = new File(slideshowDir);
		return f.exists();
	}

	/**
	 * An IOException from getVideoPath is reported as no video.
	 */
	static boolean videoExists(Context context, String documentId) {
		try {
			return new File(getVideoPath(context, documentId)).exists();
		} catch (IOException e) {
			return false;
		}
	}

	static String generateDocumentId(Context context, String documentId) {
		// The directory is made for documentId itself. The id returned is 16 random digits and does
		// not include documentId. Null means the files root is unavailable.
		if (Files.ensureSlideshowDir(context, documentId) == null) {
			return null;
		}
	
		return StringGenerator.generateRandom(StringGenerator.AlphaBet.DIGITS, 16);
	}
	/**
	 * The name is "_", the version code, "_", today's yyyyMMdd, "_" and six alphanumerics, with
	 * the type prefix in front. Suffixes are drawn until the name is free under every type prefix,
	 * so changeSlideshowType cannot collide with an existing directory.
	 */
	static String generateSlideshowName(Context context, SlideshowType type) {
		StringGenerator sg = new StringGenerator(StringGenerator.AlphaBet.ALPHANUMERIC);
		
		// Locale.US keeps the date digits ASCII whatever the device locale is.
		String name = "_" + String.valueOf(AndroidUtil.getVersionCode(context)) + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "_";
		String suffix;
		do {
			suffix = sg.generate(6);
			// the name must be free for every slideshow type
			boolean exists = false;
			for (SlideshowType stype : SlideshowType.values()) {
				exists |= slideshowExists(context, stype.getPrefix() + name + suffix);
			}
			if (!exists) {
				break;
			}
		} while (true);
		
		return type.getPrefix() + name + suffix;
	}

}
