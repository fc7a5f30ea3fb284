/*
 * Scans recent images in the device media store, groups them into photoshoots by time taken, and
 * sends the groups that suit the running app to a ResultReceiver. onHandleIntent reads its
 * settings from intent extras and queries images newer than a timestamp kept in default shared
 * preferences. It walks those images oldest first to form groups, then saves the new timestamp.
 * Each kept group is titled from its first image's date and place, face detection runs on every
 * image, and the list is sent as JSON in a Bundle. parsePhotoshoots and isFirstScan read that
 * Bundle back on the receiving side.
 */
package com.ixneren.common.android.photoshoot;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.core.content.ContextCompat;

import com.facebook.device.yearclass.YearClass;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixneren.common.MultiBenchmark;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.TimeUtil;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.ImageFaceInfoCache;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NetworkUtil;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.collagemaker.ImageLoader;
import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.common.math.Range2F;
import com.ixneren.facedetection.FaceRectsDetector;
import com.ixneren.facedetection.FaceRectsDetectorFactory;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A service that looks at image from the device media store to try and detect photoshoot
 * which are groups of photos taken one after the other.
 * 
 * By default, in order to be considered a photoshoot, we need:
 *  1. at least 4 photos
 *  2. maximum 1 hour between consecutive  photos
 *  3. distance of at most 90 days from current date 
 */
public class PhotoshootDetectorService extends IntentService {
	private static final String logTag = PhotoshootDetectorService.class.getSimpleName();

	static final String[] mediaDirectories = { Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES };
	
	/**
	 * Computed once when the class loads, as 90 days before that moment. It is both the default
	 * scan start and the marker for a first scan.
	 */
	private static final long minDateTaken = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90);

    private static final FaceRectsDetector.Mode faceDetectionMode = FaceRectsDetector.Mode.FACE_RECTS_WITH_EXTRA_INFO;
	/**
	 * These are defaults, overwritten from each intent's extras in onHandleIntent.
	 */
	private static long maxTimeBetweenImages = TimeUnit.HOURS.toMillis(1);
	private static int minImagesInPhotoshoot = 4;
	private static boolean onlyCameraFolders = true;
	private static int maxImagesToProcess = 0;

	/**
	 * Created on first use in getPlaceName and reused for later lookups by this service instance.
	 */
	private Geocoder geocoder;

	private Gson gson = new Gson();
	
	public PhotoshootDetectorService () {
		// IntentService uses this name for its worker thread, where onHandleIntent runs one intent
		// at a time.
		super(PhotoshootDetectorService.class.getSimpleName());
	}

	// The Intent to start this service
	public static Intent createIntent(Context context, ResultReceiver receiver, int maxResults) {
		Intent intent = new Intent(context, PhotoshootDetectorService.class);
		// Only "errc" and "emitp" are set here, so the other settings read in onHandleIntent keep
		// their current static values.
		intent.putExtra("errc", receiver);
		intent.putExtra("emitp", maxResults);
		return intent;
	}

	/**
	 * @return how many images to process: between half of maxImagesToProcess and maxImagesToProcess,
	 * depending on the device year class
	 */
	private int getImageLimit() {
		int year = YearClass.get(getApplicationContext());
		// year class unknown
		if (year == -1) {
			// An unknown year class is treated as 2012, which lies inside the 2008–2014 range
			// below.
			year = 2012;
		}

		float minYear = 2008;
		float maxYear = 2014;
		// The lower bound is half the cap by integer division: a cap of 200 and a cap of 201 both
		// give 100.
		int imageLimit = maxImagesToProcess / 2;

		// The year's place in 2008–2014 is mapped onto the range from that lower bound to the full
		// cap, and the result is rounded to the nearest int.
		int limit = Math.round(Range2F.remap(minYear, maxYear, year, imageLimit, maxImagesToProcess));
		return limit;
	}

	private static List<File> getSearchFolders() {
		List<File> folders = new ArrayList<File>();

		for (String directory : mediaDirectories) {
			// The list has one entry per name in mediaDirectories, in that order. queryImages
			// builds both its clause and its arguments from this list.
			folders.add(Environment.getExternalStoragePublicDirectory(directory));
		}

		return folders;
	}
	
	/**
	 * Returns all images satisfying two requirements:
	 *  1. Image location is in the mediaDirectories (only if onlyMediaDirectories is set).
	 *  2. Image timestamp is greater than given parameter lastTimeImagesWereProcessed
	 */
	public static Cursor queryImages(Context context, long lastTimeImagesWereProcessed, String[] columns, boolean onlyMediaDirectories, int limit) {
		Cursor c = null;

        // Select ONLY the images taken after lastTimeImagesWereProcessed
        String whereClause = MediaStore.Images.Media.DATE_TAKEN + "> ?";

        List<File> folders = getSearchFolders();

        // Where clause arguments, the first is for the timestamp and the rest is for the foldersParam
        String[] whereClauseArgs = new String[onlyMediaDirectories ? folders.size() + 1 : 1];
        whereClauseArgs[0] = String.valueOf(lastTimeImagesWereProcessed);

        StringBuilder sb = new StringBuilder(whereClause);

        // Select ONLY the images placed in one of the mediaDirectories 
        if (onlyMediaDirectories) {
        	sb.append(" and (");
            int i = 0;
            for (File folder : folders) {
            	sb.append(MediaStore.Images.ImageColumns.DATA).append(" like ?");
                // The " or " separator follows every term but the last; the check runs before i is
                // incremented.
                if (i < folders.size() - 1){
                    sb.append(" or ");
                }
                // With the two default folders this builds "DATE_TAKEN > ? and (DATA like ? or
                // DATA like ?)" with arguments [timestamp, DCIM path + "%", Pictures path + "%"].
                // The trailing % lets each prefix also match subfolders.
                whereClauseArgs[++i] = folder.getAbsolutePath() + "%";
            }
            sb.append(")");
        }
        
        // Rows are sorted newest first, and the limit travels inside the sort-order string. When
        // more images match than the limit, only the newest are returned.
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " desc limit " + String.valueOf(limit);
         
		c = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, 
				sb.toString(), whereClauseArgs,
				sortOrder);

		return c;
	}
	
	private Bundle toBundle(List<Photoshoot> photoshoots, boolean isFirstScan) {
	    Bundle b = new Bundle();
	    // These keys must match parsePhotoshoots and isFirstScan, which read this Bundle back.
	    b.putString("krs", gson.toJson(photoshoots));
	    b.putBoolean("isffte", isFirstScan);
	    return b;
	}

	private String getPlaceName(Context context, double lat, double lon) {
		// With no network the lookup is skipped, and the title gets no place.
		if (!NetworkUtil.isNetworkAvailable(context)) {
			return null;
		}

	    try {
	        if (geocoder == null) {
	            geocoder = new Geocoder(context, java.util.Locale.getDefault());
	        }
	        List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
	        // Only the first result is used. Its sub-locality is preferred, and otherwise the
	        // locality is returned, which may itself be null.
	        if (addresses.size() > 0) {
	        	Address address = addresses.get(0);
	        	
	        	String subLocality = address.getSubLocality();
	        	if (subLocality != null) {
	        		return subLocality;
	        	}
	        	
	        	String locality = address.getLocality();
	        	return locality;
	        }
	    } catch (Throwable t) {
	    	Log.logWarningWithThrowable(logTag, "can't get place name ", t);
	    	HandledExceptionLoggerFactory.getLogger().logException(t);
	    }

	    return null;
	}
	
	private String buildTitle(Photoshoot photoshoot) {
		// The first image is the oldest in the group, because groups are filled oldest first. Its
		// time and coordinates stand for the whole photoshoot.
		PhotoshootMediaInfo image = photoshoot.getImageInfoList().get(0);
		String date = TimeUtil.getDayName(image.getDateTaken());
		String dateText = StringUtil.toTitleCase(date) + " " + StringUtil.toTitleCase(TimeUtil.getGreeting(this, image.getDateTaken()));

		String placeText = getPlaceName(this, image.getLatitude(), image.getLongitude());
		return placeText == null ? dateText : dateText + ", " + StringUtil.toTitleCase(placeText);
	}
	
	public static List<Photoshoot> parsePhotoshoots(Bundle bundle) {
	    String json = bundle.getString("krs");
	    // The TypeToken keeps Photoshoot as the element type, which a plain List class would lose
	    // through erasure.
	    Type type = new TypeToken<List<Photoshoot>>(){}.getType();
	    return new Gson().fromJson(json, type);
	}

	private List<ImageAreaOfInterest2> detectFaces(String imagePath) {
		List<ImageAreaOfInterest2> faceList = null;

		try {
            FaceRectsDetector faceDetector = FaceRectsDetectorFactory.getInstance(this);

			// When the detector cannot run in this mode, the method returns null without loading
			// the image.
			if (faceDetector.isModeOperational(faceDetectionMode)) {
				Bitmap bitmap = ImageLoader.loadImageResult(this, imagePath, faceDetector.getMaxImageSize()).getBitmap();
				faceList = ImageAreaOfInterest2.toRelative(faceDetector.detectFaces(bitmap, 3, faceDetectionMode), bitmap.getWidth(), bitmap.getHeight());

				// The list is cached under the image path even when it is empty.
				ImageFaceInfoCache.putFirstInterest(imagePath, faceList);
			}
		} catch (Throwable t) {
			// Any failure, including in loading the bitmap, yields null, which the caller treats
			// the same as finding no faces.
			Log.logWarningWithThrowable(logTag, "can't detect face: ", t);
			faceList = null;
		}

		return faceList;
	}

	/**
	 * Adds the given photoshoot to the list if it's relevant to the current app.
	 */
	private void addIfRelevant(List<Photoshoot> photoshoots, Photoshoot photoshoot) {
		boolean isRelevant = false;
		Context context = getBaseContext();
		boolean slideshowMakerInstalled = IxnerenAppInfo.isInstalled(context, IxnerenAppInfo.SLIDESHOW_MAKER);
		boolean collageMakerInstalled = IxnerenAppInfo.isInstalled(context, IxnerenAppInfo.COLLAGE_MAKER);
		boolean videoCollageMakerInstalled = IxnerenAppInfo.isInstalled(context, IxnerenAppInfo.VIDEO_COLLAGE_MAKER);
		IxnerenAppInfo currentApp = IxnerenAppInfo.getCurrentApp(context);

		boolean hasEnoughImages = photoshoot.size() >= 10;

		// For example, in the collage maker with the slideshow maker installed, a 12-image
		// photoshoot is skipped but a 6-image one is kept. The slideshow maker keeps only groups
		// of 10 or more. The two other collage apps step aside entirely when a higher-listed
		// collage app is installed. Any app not listed keeps nothing.
		switch (currentApp) {
			case COLLAGE_MAKER:
				isRelevant = !slideshowMakerInstalled || !hasEnoughImages;
				break;
			case SLIDESHOW_MAKER:
				isRelevant = hasEnoughImages;
				break;
			case VIDEO_COLLAGE_MAKER:
				isRelevant = !collageMakerInstalled && (!slideshowMakerInstalled || !hasEnoughImages);
				break;
			case XAPPS_COLLAGE_MAKER:
				isRelevant = !collageMakerInstalled && !videoCollageMakerInstalled && (!slideshowMakerInstalled || !hasEnoughImages);
				break;
		}

		if (isRelevant) {
			photoshoots.add(photoshoot);
		}
	}

	public static boolean isFirstScan(Bundle bundle) {
	    return bundle.getBoolean("isffte");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.logDebug(logTag, "Service started @ " + SystemClock.elapsedRealtime());

		// This return lies outside the try, so the wakeful intent must be completed here, since no
		// finally block runs for it.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.logDebug(logTag, "External storage Read permissions not granted, aborting.");
			PhotoshootAlarmManager.completeWakefulIntent(intent);
			return;
		}

		// Each extra falls back to the current static value, so a setting sent once persists for
		// later intents in this process.
		maxTimeBetweenImages = intent.getLongExtra("emtbik", maxTimeBetweenImages);
		minImagesInPhotoshoot = intent.getIntExtra("emiip", minImagesInPhotoshoot);
		onlyCameraFolders = intent.getBooleanExtra("eofcf", onlyCameraFolders);
		maxImagesToProcess = intent.getIntExtra("emitp", maxImagesToProcess);

		ResultReceiver receiver = intent.getParcelableExtra("errc");

		// Without a receiver there is nowhere to send results, so the run ends before the media
		// store is touched.
		if (receiver == null) {
			Log.assertFailed("No result receiver defined");
			PhotoshootAlarmManager.completeWakefulIntent(intent);
			return;
		}

		Log.logDebug(logTag,
				"MIN_IMAGES_IN_PHOTOSHOOT=" + minImagesInPhotoshoot + 
				"\nMAX_TIME_BETWEEN_IMAGES=" + maxTimeBetweenImages + 
				"\nSHOULD_ONLY_USE_CAMERA_FOLDERS " + onlyCameraFolders +
				"\nMAX_IMAGES_TO_PROCESS=" + maxImagesToProcess + "\n");

		boolean isFirstScan = false;
		MultiBenchmark timer = new MultiBenchmark("detection");
		int imagesProcessed = 0;
		int photoshootsDetected = 0;
		int nonCameraImagesSkipped = 0;
		int relevantPhotoshootsDetected = 0;

		Cursor cursor = null;

		ArrayList<Photoshoot> photoshoots = new ArrayList<Photoshoot>();
		try {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				Log.logDebug(logTag, "External storage Read permissions not granted, aborting.");
				// This return, and the later ones inside the try, still pass through the finally
				// block, which closes the cursor and completes the wakeful intent.
				return;
			}

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			long defaultLastSeenTimestamp = minDateTaken;
			// The key holds the date taken of the newest image handled by an earlier run. getLong
			// returns the default when the key is absent, and that default marks this run as a
			// first scan.
			long lastSeenImageDateTaken = sharedPreferences.getLong("photoshoot_lastSeenImageDateTaken", defaultLastSeenTimestamp);

			if (lastSeenImageDateTaken == defaultLastSeenTimestamp) {
				isFirstScan = true;
			}
			
			if (DebugSettings.PhotoshootDetector.isEnabled()) {
				// Debug mode always rescans the full 90 days, while isFirstScan keeps the value
				// found above.
				lastSeenImageDateTaken = defaultLastSeenTimestamp;
			}
			
			Log.logDebug(logTag, "Querying images taken after: " + SimpleDateFormat.getDateTimeInstance().format(new Date(lastSeenImageDateTaken)));
			
			timer.mark("scan images");
			
			String[] columns = { MediaStore.Images.ImageColumns._ID,
								 MediaStore.Images.ImageColumns.DATA,
								 MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
								 MediaStore.Images.ImageColumns.ORIENTATION,
								 MediaStore.Images.ImageColumns.DATE_TAKEN,
								 MediaStore.Images.ImageColumns.LONGITUDE,
								 MediaStore.Images.ImageColumns.LATITUDE};

			int imagesLimit = getImageLimit();
			
			Log.logDebug(logTag, "processing up to: " + imagesLimit);

			cursor = queryImages(getApplicationContext(), lastSeenImageDateTaken, columns, onlyCameraFolders, imagesLimit);

			if (cursor == null) {
				Log.logDebug(logTag, "Got a null cursor, aborting.");
				return;
			}

			// The cursor is sorted newest first, so starting at the last row and moving back reads
			// images oldest first. An empty result ends the run without updating the stored
			// timestamp.
			if (!cursor.moveToLast()) {
				return;
			}

			final int idColumnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
			if (idColumnIdx == -1) {
				Log.logWarning(logTag, "MediaStore has no _ID column");
				return;
			}

			final int dataColumnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
			final int orientationColumnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
			final int bucketDisplayNameColumnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			final int dateTakenColumnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
			final int longitudeColumnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE);
			final int latitudeColumnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE);

			Photoshoot currentPhotoshoot = new Photoshoot();

			long maxDateTakenProcessed = 0;
			
			while (!cursor.isBeforeFirst()) {
				long imageId = cursor.getLong(idColumnIdx);
				String imagePath = cursor.getString(dataColumnIdx);
				int orientation = cursor.getInt(orientationColumnIdx);
				String bucketDisplayName = cursor.getString(bucketDisplayNameColumnIdx);
				long dateTaken = cursor.getLong(dateTakenColumnIdx);
				double longitude = cursor.getDouble(longitudeColumnIdx);
				double latitude = cursor.getDouble(latitudeColumnIdx);

				PhotoshootMediaInfo imageInfo = new PhotoshootMediaInfo(imagePath, null, dateTaken, bucketDisplayName, longitude, latitude, orientation, MediaInfo.MediaType.IMAGE);

				// Skip Screenshots.
				if (imagePath.toLowerCase().contains("screenshot")) {
					// Screenshots are counted and left out of every group, but they still advance
					// maxDateTakenProcessed below.
					++nonCameraImagesSkipped;
				} else {

					if (currentPhotoshoot.isEmpty()) {
						currentPhotoshoot.add(imageInfo);
					} else {
						// Rows come oldest first, so this gap is never negative.
						long timeDifferenceBetweenConsecutiveImages = imageInfo.getDateTaken() - currentPhotoshoot.getLastImage().getDateTaken();
						// Example with a one-hour limit: images at 10:00, 10:20, 10:50, 11:10 and
						// 13:00 put the first four in one group. The 110-minute gap before 13:00
						// closes that group, which is kept with a minimum of four, and 13:00
						// starts a new group. A gap of exactly one hour also splits.
						if (timeDifferenceBetweenConsecutiveImages < maxTimeBetweenImages) {
							currentPhotoshoot.add(imageInfo);
						} else {
							// Groups smaller than the minimum are dropped, and the saved timestamp
							// still moves past their images.
							if (currentPhotoshoot.size() >= minImagesInPhotoshoot) {
								++photoshootsDetected;
								addIfRelevant(photoshoots, currentPhotoshoot);
							}

							// set new current photoshoot
							currentPhotoshoot = new Photoshoot();
							currentPhotoshoot.add(imageInfo);
						}
					}
				}

				++imagesProcessed;
				cursor.moveToPrevious();
				// This is set after every row, so after the loop it holds the newest date taken
				// that was read.
				maxDateTakenProcessed = imageInfo.getDateTaken();
			}

			if (currentPhotoshoot.size() >= minImagesInPhotoshoot) {
				long timeDifferenceBetweenConsecutiveImages = System.currentTimeMillis() - maxDateTakenProcessed;
				// The last group counts as closed only once its newest image is at least
				// maxTimeBetweenImages old, since more photos could still join it.
				if (timeDifferenceBetweenConsecutiveImages >= maxTimeBetweenImages) {
					++photoshootsDetected;
					addIfRelevant(photoshoots, currentPhotoshoot);
				} else {
					// For a group still open, the saved timestamp goes one millisecond before its
					// oldest image. The next query's strict ">" then reads the whole group again.
					maxDateTakenProcessed = currentPhotoshoot.getImageInfoList().get(0).getDateTaken() - 1;
				}
			}

			// Save the last item's timestamp to avoid processing it again in the next iteration.
			SharedPreferences.Editor lastProcessedImageTimestampKeyEditor = sharedPreferences.edit();
			// This is written before titles and face detection, so a failure in that later work
			// does not make these images be scanned again.
			lastProcessedImageTimestampKeyEditor.putLong("photoshoot_lastSeenImageDateTaken", maxDateTakenProcessed);
			lastProcessedImageTimestampKeyEditor.apply();

			// Build titles and detect faces
			timer.mark("titles&faces");
			for (Photoshoot photoshoot : photoshoots) {
				String title = buildTitle(photoshoot);
				photoshoot.setTitle(title);

				List<PhotoshootMediaInfo> imageInfoList = photoshoot.getImageInfoList();
				// k tracks the image's position in the list, which setImageInfoFaceRects takes as
				// its index.
				int k = 0;
				for (PhotoshootMediaInfo imageInfo : imageInfoList) {
					String imagePath = imageInfo.getFullMediaUri();
					List<ImageAreaOfInterest2> faceInfo = detectFaces(imagePath);
					if (faceInfo != null && !faceInfo.isEmpty()) {
						photoshoot.setImageInfoFaceRects(k, faceInfo);
					}
					++k;
				}
			}
			
			relevantPhotoshootsDetected = photoshoots.size();
			if (relevantPhotoshootsDetected > 0) {
				// The receiver gets result code 0 and a Bundle only when at least one relevant
				// photoshoot was found.
				receiver.send(0, toBundle(photoshoots, isFirstScan));
			} else {
				// Only a first scan that keeps nothing sends an analytics event; later empty runs
				// send nothing.
				if (isFirstScan) {
					AnalyticsFactory.getAnalytics().trackUserEvent("photoshoot_first_scan_detected_nothing");
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			Log.logDebug(logTag, "Completed service , took:  " + timer.markEnd().toString() + "\n image processed: " + imagesProcessed + "\n non-camera images skipped: " + nonCameraImagesSkipped + "\n photoshoots detected: " + photoshootsDetected +
						 "\n relevant photoshoots detected for this app: " + relevantPhotoshootsDetected);

			// This runs on every path out of the try, releasing the wake lock taken by
			// startWakefulService.
			PhotoshootAlarmManager.completeWakefulIntent(intent);
		}
	}

}
