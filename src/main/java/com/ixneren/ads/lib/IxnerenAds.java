package com.ixneren.ads.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ixneren.common.Proguard.KeepMethods;
import com.ixneren.common.SerializationUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.GoogleAnalytics;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.RemoteConfigProviderFactory;

import java.util.List;
import java.util.Set;

/**
 * Process-wide entry point. get() returns null until initApp has run. It also acts as the
 * PACKAGE_ADDED receiver, but only when offered packages are stored.
 */
public class IxnerenAds extends BroadcastReceiver implements KeepMethods{
	private static IxnerenAds instance;
	private Runnable installCallback;
	private Set<String> offeredDownloads;
	private AdsService adsService;
	private static boolean installationReported;
	
	public IxnerenAds(final Context context) {
		adsService = new AdsService(context);
		
		// Preferences are read on a lowest-priority background thread. offeredDownloads stays null
		// until doInBackground or trackInstallation loads it.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

				String offeredDownloadsString = preferences.getString("incentivized_download_offered", "");
				synchronized (IxnerenAds.this) {
					if (offeredDownloads == null) {
						offeredDownloads = SerializationUtil.deserializeSet(offeredDownloadsString);
					}
					
					return !offeredDownloads.isEmpty();
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// Registered on the main thread, and only when at least one offered package is
				// stored.
				if (result) {
					IntentFilter packageFilter = new IntentFilter();
					packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
					packageFilter.addDataScheme("package");
					context.registerReceiver(IxnerenAds.this, packageFilter);
				}
			}
		}.execute();
	}
	
	public static String[] getRemoteConfigDefaultValues() {
		// 14,400,000 ms = 4 hours. This matches the fallback in getMinTimeBetweenDisplays.
		return new String[]{"ixnerenAds_minTimeBetweenDisplay",String.valueOf(14400000L)};
	}
	
	public static IxnerenAds get() {
		return instance;
	}

	public static void initApp(Context context) {
		instance = new IxnerenAds(context);
	}
	
	AvailableAds getAvailableAds() {
		return adsService.getAvailableAds();
	}
	
	public List<Offer> getOffers() {
		return getAvailableAds().getOffers();
	}
	
	
	/**
	 * Used for tracking incentivized downloads
	 */
	synchronized void trackInstallation(Context context, String packageName) {
		// The whole set is rewritten under the key the constructor reads, so it survives restarts.
		if (offeredDownloads == null) {
			offeredDownloads = SerializationUtil.deserializeSet(PreferenceManager.getDefaultSharedPreferences(context).getString("incentivized_download_offered", ""));
		}
		offeredDownloads.add(packageName);
		String offeredDownloadsString =  SerializationUtil.serializeSet(offeredDownloads);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("incentivized_download_offered", offeredDownloadsString);
		editor.commit();
	}
	
	private static long getMinTimeBetweenDisplays() {
		long minTime;
		try {
			minTime = RemoteConfigProviderFactory.getProvider().getLong("ixnerenAds_minTimeBetweenDisplay");
		} catch (Throwable t) {
			Log.logError("IxnerenAds", "Error getting config value: ", t);
			minTime = 14400000L;
		}
		
		return minTime;
	}
	
	private static boolean maybeShow(Context context, String prefKey, long minTime, Class<?> activityClass) {
		long currentTime = System.currentTimeMillis();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// On first use lastShow is 0, so the gap is the full epoch time and the screen shows. The
		// time is saved only when shown.
		long lastShow = preferences.getLong(prefKey, 0L);
		
		if ((currentTime-lastShow)>=minTime) {
			// No NEW_TASK flag is added here, unlike showFullScreenOffer and showOfferWall.
			context.startActivity(new Intent(context,  activityClass));
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(prefKey, currentTime);
			editor.commit();
			return true;
		} else {
			new StringBuilder().append("Not showing ").append(activityClass.getName()).append(" dialog.");
			
			return false;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.mustBeTrue(intent.getAction().equals("android.intent.action.PACKAGE_ADDED"));
		
		String dataString = intent.getData().getSchemeSpecificPart();
		
		if (offeredDownloads.contains(dataString)) {
			reportIncentivizedInstallation(context, dataString);
			
			if (installCallback!=null) {
				installCallback.run();
			}
		}
	}
	
	/** Checks if we have a full screen offer that can be displayed. */
	public boolean hasFullScreenOffer() {
		return getAvailableAds().hasFullScreenOffers();
	}
	
	/** Checks if we have an offer wall that can be displayed. */
	public boolean hasOfferWall() {
		return getAvailableAds().hasOfferWall();
	}
	
	/** Checks if there is a full screen offer available and show it provided enough time has passed from the last show.
	 * @deprecated Callers should first call hasFullScreenOffer and then decide when to show it.
	 */
	@Deprecated
	public boolean maybeShowFullScreenOffer(Context context) {
		if (hasFullScreenOffer()) {
			return maybeShow(context, "last_fs_show", getMinTimeBetweenDisplays(), FullScreenOfferActivity.class);
		}
		return false;
	}
	
	/** Checks if there is an offer wall available and show it provided enough time has passed from the last show.
	 * @deprecated Callers should first call hasOfferWall and then decide when to show it.
	 */
	@Deprecated
	public boolean maybeShowOfferWall(Context context) {
		if (hasOfferWall()) {
			return maybeShow(context, "last_wall_show", getMinTimeBetweenDisplays(), OfferWallActivity.class);
		}
		
		return false;
	}
	
	/** Shows the full screen offer without looking at the timegap between displays. */
	public boolean showFullScreenOffer(Context context, Runnable clickCallback) {
		if (hasFullScreenOffer()) {
			Intent intent = new Intent(context,  FullScreenOfferActivity.class);

			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			// Set before startActivity so the new activity finds it. A later call replaces a
			// callback that has not run yet.
			FullScreenOfferActivity.setClickCallback(clickCallback); 
			context.startActivity(intent);
			
			return true;
		}
		
		return false;
	}
	
	public boolean showFullScreenOffer(Context context) {
		return showFullScreenOffer(context, null);
	}

	
	/** Shows the offer wall without looking at the timegap between displays. */
	public boolean showOfferWall(Context context, Runnable clickCallback) {
		if (hasOfferWall()) {
			Intent intent = new Intent(context,  OfferWallActivity.class);

			if (!(context instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			OfferWallActivity.setClickCallback(clickCallback); 
			context.startActivity(intent);
			
			return true;
		}
		
		return false;
	}
	
	public boolean showOfferWall(Context context) {
		return showOfferWall(context, null);
	}
	
	
	/**
	 * Checks if we offered to install a package and see if it was installed.
	 * 
	 * @return true if an offered package is installed.
	 */
	public boolean wasIncentivizedDownloadInstalled(Context context) {
		// Reports the first installed package found and stops. Set order decides which one.
		for (String packageName : offeredDownloads) {
			if (AndroidUtil.isPackageInstalled(context, packageName)) {
				reportIncentivizedInstallation(context, packageName);
				return true;
			}
		}
		
		return false;
	}
	
	private static void reportIncentivizedInstallation(Context context, String packageName) {
		// The static flag allows at most one installation event per process, for any package. The
		// per-package key stops repeats across restarts.
		if (installationReported) {
			return;
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "reported_" + packageName;
		if (!preferences.getBoolean(key, false)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			analytics.sendUserEvent("IncentivizedOffer", "Installed", packageName, null);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(key, true);
			editor.commit();
			// Set only when an event is actually sent. An already-reported key leaves the flag
			// false.
			installationReported = true;
		}
	}
}
