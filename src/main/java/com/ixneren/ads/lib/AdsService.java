/*
 * Keeps the current ads for the host app and refreshes them in the background. The constructor
 * returns at once and starts a thread that prepares the image directory and loads the last cached
 * AvailableAds. When a refresh is due, that thread posts a DownloadAdsTask through a Handler. The
 * task reads the configuration, filters offers, downloads their images, writes the result to the
 * cache, replaces availableAds and records the refresh time that the next scheduling check reads.
 * buildReferrerQuery is a separate helper for referrer query parameters.
 */
package com.ixneren.ads.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.ixneren.common.FileUtil;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdsService {

	/**
	 * Written by the loader thread and the download task and read by getAvailableAds from other
	 * threads, hence volatile; it starts as an empty instance.
	 */
	private volatile AvailableAds availableAds;

	private Context appContext;

	/**
	 * Read once per instance; when true, no offers are filtered and a refresh is scheduled on
	 * every construction.
	 */
	private boolean testMode = DebugSettings.Ads.isTestMode();
	/**
	 * Set by createImageDirectory on the loader thread; it stays null without external storage,
	 * and then downloadImage returns null.
	 */
	private String imageDirectory;

	private AvailableAds.Filter offerFilter;

    /**
     * Separators are percent-encoded (%26 for &, %3D for =) so the UTM pairs travel inside the
     * single referrer value. For example, campaign "c" and content 5 without IxnerenAds give
     * "&referrer=utm_source%3D<name>%26utm_campaign%3Dc%26utm_content%3D5".
     */
    public static String buildReferrerQuery(CommonAnalyticsConstants.ReferrerSource referrerSource, String campaign, Integer content) {
        String source = referrerSource.getFullName();
        String medium = referrerSource.isIxnerenAds() ? "%26utm_medium%3DIxnerenAds_v8" : "";
        String referrerQuery = "&referrer=" +
                "utm_source%3D" + source + medium +
                "%26utm_campaign%3D" + campaign;
        if (content != null) {
            referrerQuery = referrerQuery + "%26utm_content%3D" + content;
        }
        return referrerQuery;
    }

	/**
	 * One thread, shared by all instances, so download tasks run one after another rather than in
	 * parallel.
	 */
	private static ExecutorService downloadExecutor = Executors.newFixedThreadPool(1);

	public class DownloadAdsTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Returns the local path that replaces the remote URL. The file name is the URL's last
		 * path segment, so a URL ending in /promo.png maps to imageDirectory/promo.png, and a file
		 * already on disk is reused without a download. A failed download throws IOException,
		 * which ends the whole task.
		 */
		private String downloadImage(String imageUrl) throws IOException {
			if (StringUtil.isEmpty(imageUrl)) {
				return null;
			}

			if (imageDirectory == null) {
				return null;
			}

			String imageFile = FileUtil.joinPaths(imageDirectory, FileUtil.getLastPathSegment(imageUrl));

			File file = new File(imageFile);
			if (file.exists()) {
				new StringBuilder().append("skipping existing image for: ").append(imageUrl);
				return imageFile;
			}

			NetworkUtil.downloadTo(imageUrl, imageFile);
			return imageFile;
		}

		/**
		 * Replaces each of the four image URLs of every offer with its local path; when
		 * imageDirectory is null those fields become null instead.
		 */
		private void downloadOfferImages(List<Offer> offers) throws IOException {
			for (Offer offer : offers) {
				new StringBuilder().append("Downloading: ").append(offer.getId()).append(" images.");

				String imageUrl = offer.getImageUrl();
				if (!StringUtil.isEmpty(imageUrl)) {
					offer.setImageUrl(downloadImage(imageUrl));
				}

				imageUrl = offer.getFullScreenUrl();
				if (!StringUtil.isEmpty(imageUrl)) {
					offer.setFullScreenUrl(downloadImage(imageUrl));
				}

				imageUrl = offer.getMenuIconUrl();
				if (!StringUtil.isEmpty(imageUrl)) {
					offer.setMenuIconUrl(downloadImage(imageUrl));
				}

				imageUrl = offer.getLandingPageImageUrl();
				if (!StringUtil.isEmpty(imageUrl)) {
					offer.setLandingPageImageUrl(downloadImage(imageUrl));
				}

			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			AdsConfigReader configurationProvider = new AdsConfigReader();
			try {
				// Any failure before availableAds is assigned returns false and leaves the
				// previous ads and the stored refresh time unchanged.
				AdsConfiguration conf = configurationProvider.loadConfiguration(appContext);
				String appPackageId = AndroidUtil.getPackageName(appContext);
				AvailableAds ads = AvailableAds.getRelevantAds(conf, appPackageId, offerFilter);

				downloadOfferImages(ads.getOffers());

				// store ads in cache
				ads.serialize(AndroidUtil.getCacheDirectory(appContext).getAbsolutePath());

				// Published only after the images are fetched and the cache file is written; a
				// failure in either step skips this and the refresh time below.
				availableAds = ads;

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(appContext);
				SharedPreferences.Editor edit = prefs.edit();
				// Read by scheduleAdsRefresh; because it is stored only on success, a failed
				// download is retried at the next construction.
				edit.putLong("last_refresh_time", System.currentTimeMillis());
				edit.apply();

				return true;
			} catch (IOException e) {
				Log.logError(LOG_TAG, "error downloading ads to cache: ", e);
				return false;
			} catch (Throwable t) {
				Log.logError(LOG_TAG, "UNEXPECTED error downloading ads to cache: ", t);
				return false;
			}
		}

	}

	private static final String LOG_TAG = "IxnerenAds";

	/**
	 * shouldRemove() returning true removes an offer, so this filter keeps every offer.
	 */
	private class NoFilter implements AvailableAds.Filter {

		@Override
		public boolean shouldRemove(Offer offer) {
			return false;
		}
	}

	/**
	 * Removes offers that need a newer SDK than the device has, offers whose anchor apps are all
	 * missing, and offers whose own package is already installed.
	 */
	private class IrrelevantAdsFilter implements AvailableAds.Filter {
		private int sdkVersion = Build.VERSION.SDK_INT;

		public IrrelevantAdsFilter(Context c) {

		}

		@Override
		public boolean shouldRemove(Offer offer) {

			try {
				int requiredVersion = offer.getMinAndroidVersion();
				String offerId = offer.getId();
				if (requiredVersion > sdkVersion) {
					new StringBuilder().append("filtering incompatible vesion: ").append(offerId)
							.append(" requires: ").append(requiredVersion).append(" found: ")
							.append(sdkVersion);
					return true;
				}

				String[] neededApps = offer.getAnchorApps();
				// A null or empty anchor list means no requirement; otherwise at least one listed
				// package must be installed.
				if (neededApps != null && neededApps.length != 0) {
					boolean hasAnchor = false;
					for (String anchorApp : neededApps) {
						if (AndroidUtil.isPackageInstalled(appContext, anchorApp)) {
							hasAnchor = true;
							break;
						}
					}

					if (!hasAnchor) {
						new StringBuilder().append("filtering no anchor apps found for: ")
								.append(offerId);
						return true;
					}
				}

				// convert dev id to package
				if (offerId.charAt(0) == '.') {
					// An id starting with '.' is relative to the com.ixneren package, e.g. ".x"
					// becomes "com.ixneren.x".
					offerId = "com.ixneren" + offerId;
				}

				// checks if package is already installed
				if (AndroidUtil.isPackageInstalled(appContext, offerId)) {
					new StringBuilder().append("filtering already installed: ").append(offerId);
					return true;
				}

			} catch (Throwable t) {
				// On any exception the error is logged and the method falls through to false, so
				// the offer is kept.
				HandledExceptionLoggerFactory.getLogger().logException(t);
				Log.logError(LOG_TAG, "unexpected throwable: ", t);
				Log.mustBeTrue(false);
			}

			return false;
		}
	}

	/**
	 * Package-private. It must run on a thread with a Looper, since new Handler() below needs one.
	 * Until the loader thread reads the cache, getAvailableAds returns the empty instance, not
	 * null.
	 */
	AdsService(Context c) {
	    Log.noOp();
		availableAds = new AvailableAds();

		appContext = c.getApplicationContext();

		offerFilter = new IrrelevantAdsFilter(c);

		if (testMode) {
			offerFilter = new NoFilter();
		}

		final Context context = c;
		// Bound to the constructor thread's looper, so the download task is started from that
		// thread after the delay.
		final Handler handler = new Handler();
		Thread loadOffersThread = new Thread("LoadAdsConfig") {
			@Override
			public void run() {
                Log.noOp();
				createImageDirectory(context);
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				try {
					String cacheDir = AndroidUtil.getCacheDirectory(appContext).getAbsolutePath();
					// Loads what the last successful download serialized; on first run there is no
					// file, and the catch below falls back to an empty instance.
					availableAds = AvailableAds.deserialize(cacheDir);
				} catch (Throwable t) {
					new StringBuilder().append("could not get offers from cache: ").append(t.getLocalizedMessage());
					availableAds = new AvailableAds();
				}

				scheduleAdsRefresh(context);
			}

			private void scheduleAdsRefresh(final Context context) {

				long startDelay = 30000;
				if (DebugSettings.Ads.isTestMode()) {
					startDelay = 3000;
				}

				long curentTime = System.currentTimeMillis();
				long lastRefreshTime = PreferenceManager
						.getDefaultSharedPreferences(context).getLong(
								"last_refresh_time", 0);
				long elapsedSinceRefresh = curentTime - lastRefreshTime;

				long refreshIntervalMs = 1000L * 60 * 60 * 24; // refresh once a day

				// Refreshes when test mode is on or more than a day has passed. For example, a
				// stored time of 0 (never refreshed) gives an elapsed time far above 86,400,000
				// ms, while a refresh two hours ago schedules nothing this time.
				if (testMode || availableAds == null
						|| elapsedSinceRefresh > refreshIntervalMs) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
								// Runs on the single-thread downloadExecutor instead of
								// AsyncTask's default executor.
								new DownloadAdsTask().executeOnExecutor(downloadExecutor);
							} catch (Throwable t) {
								Log.logError("IxnerenAds", "Can't execute download ads task.", t);
							}
						}
					}, startDelay);
				}
			}
		};
		loadOffersThread.start();
	}

	/**
	 * Sets imageDirectory to an ads folder under the app's external files directory and creates it
	 * if absent; when that directory is unavailable, only a message is logged.
	 */
	private void createImageDirectory(Context c) {
		File ext = c.getExternalFilesDir(null);
		if (ext != null) {
			imageDirectory = FileUtil.joinPaths(ext.getAbsolutePath(), "ads");
			if (!FileUtil.fileExists(imageDirectory)) {
				FileUtil.makeDirectory(imageDirectory, true);
			}
		} else {
		    HandledExceptionLoggerFactory.getLogger().logMessage("null externalFilesDir in offerwall");
        }
	}

	AvailableAds getAvailableAds() {
		return availableAds;
	}

}
