/*
 * Decides which catalog packs a user may use without installing them, records when each was
 * unlocked and builds the notification that announces a pack. Unlock state lives in static fields
 * shared by every instance, seeded from ContentPacksPrefs in the constructor and written back
 * through savePrefs after each unlock. A pack counts as unlocked when its catalog entry is not
 * locked or its id is in the unlocked set. unlockNextPack first tries a pack whose day-of-year or
 * dated window covers today, then falls back to a locked pack with no schedule; unlockOnInstall
 * unlocks every pack in its window, once per instance.
 */
package com.ixneren.content.packs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.FileUtil;
import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.notifications.NotificationRequest;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.contentpacks.lib.R;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.filters.basic.BlurImageFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ContentPacksUnlocker {

	// Shared across all instances:
	private static Set<String> unlockedPacks = new HashSet<>();
	private static Map<String, Long> unlockTimes = new HashMap<>();

	/**
	 * Set only by unlockOnInstall, so that pass runs at most once per instance.
	 */
	private boolean initialized = false;
	private ContentPacksInstaller installer;

	private Context appContext;

	ContentPacksUnlocker(Context appContext, ContentPacksInstaller installer) {
		this.appContext = appContext.getApplicationContext();
		this.installer = installer;
		
		ContentPacksPrefs prefs = ContentPacksPrefs.getInstance(appContext);
		// addAll and putAll merge into the static collections, so a new instance never drops ids
		// that are already there.
		unlockedPacks.addAll(prefs.getUnlockedPacks());		
		unlockTimes.putAll(prefs.getUnlockTimes());
	}
	
	/**
	 * Draws src shifted up and left by a sixth of each side onto a half-size canvas, then blurs it
	 * with default parameters; for a 120x60 icon the 60x30 canvas shows source pixels from (20,10)
	 * onward.
	 */
	private static Bitmap createShadowBitmap(Context appContext, Bitmap src) throws ImageFilterException {	
		int blurFactor = 6;
		
		int blurImageHeight = src.getHeight()/blurFactor;
		int blurImageWidth = src.getWidth()/blurFactor;
		

		int xOffset = -blurImageWidth;
		int yOffset = -blurImageHeight;

		Matrix matrix = new Matrix();
		matrix.postTranslate(xOffset, yOffset);

		Bitmap shadowBitmap = Bitmap.createBitmap(src.getWidth()/2, src.getHeight()/2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shadowBitmap);
		canvas.drawBitmap(src, matrix, null);
		
		BlurImageFilter blurFilter = new BlurImageFilter();
        
		BlurImageFilter.BlurParams bp = new BlurImageFilter.BlurParams();
		return blurFilter.applyBlur(appContext, shadowBitmap, bp).getBitmap();
	}
	
	public static NotificationRequest createNotificationRequest(Context appContext, Class activityClass, ContentPack pack) {
		if (pack==null) {
			return null;
		}
		NotificationRequest notificationRequest = null;
		String packId = pack.getId();

		Intent notificationIntent;
		Class activityClassToRun = null;
		// The caller's activity is used only for music packs; every other pack opens
		// DownloadPacksCardsActivity with this pack preselected and music and help-video packs
		// excluded, and only that branch sets activityClassToRun.
		if(activityClass!=null && pack.hasTag("music")) {
			notificationIntent = new Intent(appContext, activityClass);
		} else {
            DownloadPacksCardsActivity.IntentBuilder notificationIntentBuilder = new DownloadPacksCardsActivity.IntentBuilder(appContext);
            notificationIntentBuilder.withPreselectedPack(packId);
            notificationIntentBuilder.fromNotification();
            notificationIntentBuilder.withExcludedTags(new String[]{"music", "help_video"});

			notificationIntent = notificationIntentBuilder.build();
            activityClassToRun = DownloadPacksCardsActivity.class;
		}

		HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
		
		AssetUri iconUri = pack.getIconUri();
		int resId = 0;
		if(iconUri != null) {
            // Only resource icons are expected; a resource id of 0 is logged and treated as no
            // icon.
            Log.mustBeTrueWithMessage(iconUri.isFromResources(), "we no longer support remote catalog updates");
			resId = iconUri.getResourceId(appContext);
			if(resId == 0) {
				logger.logException(new IllegalStateException("Zero resource id for image of pack: " + pack.getId()));
				iconUri = null;
			}
		} else {
			logger.logException(new IOException("missingPackImageUri " + pack.getId()));
		}	
		
		String iconPath = null;
		// iconPath stays null when there is no usable icon or createPackIcon fails; the request is
		// built either way.
		if(iconUri != null) {
			iconPath = createPackIcon(appContext, resId);
		}
		notificationRequest = new NotificationRequest(pack.getDescription(appContext), appContext.getString(R.string.pack_notification_message), iconPath, notificationIntent, activityClassToRun);
		
		return notificationRequest;
	}
	
	private static void saveJpeg(String filePath, Bitmap b) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			// Quality 100; the finally block closes the stream even when compress throws.
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			if(out != null) {
				out.close();
			}
		}
	}

	private static String createPackIcon(Context appContext, int resId) {
		try {
			File packIconsDir = AndroidUtil.getPrivateDir(appContext);
			// The file is named after the resource id, so rebuilding an icon overwrites its
			// earlier file.
			String pathName = FileUtil.joinPaths(packIconsDir.getAbsolutePath(),(resId + ".jpg"));
			Bitmap icon = BitmapFactory.decodeResource(appContext.getResources(), resId);
			if(icon == null) {
				throw new IllegalStateException("Couldn't decode pack icon from resource [" + resId + "]");
			}
			// Twice the icon's width: for a 120x60 icon the canvas is 240x60, a 60x30 shadow
			// scaled by 4 and 2 covers 240x60, and the icon is drawn at x=60, centred.
			Bitmap coloredBitmap = Bitmap.createBitmap(icon.getWidth()*2, icon.getHeight(), Bitmap.Config.ARGB_8888);
			
			Bitmap shadowBitmap = createShadowBitmap(appContext, icon);
			
			Matrix shadowMatrix = new Matrix();
			shadowMatrix.postScale(4, 2);
			
			Canvas bitmapCanvas = new Canvas(coloredBitmap);
			
			Paint shadowPaint = new Paint();
			shadowPaint.setColor(Color.RED);
			// Multiplies each colour channel by 0x7f, about one half, which darkens the shadow,
			// and adds nothing.
			LightingColorFilter shadowColorFilter = new LightingColorFilter(0xff7f7f7f, 0x00000000);
			shadowPaint.setColorFilter(shadowColorFilter);
			bitmapCanvas.drawBitmap(shadowBitmap, shadowMatrix, shadowPaint);
			
			bitmapCanvas.drawBitmap(icon, icon.getWidth()/2, 0, null);

			saveJpeg(new File(pathName).getAbsolutePath(), coloredBitmap);
			
			return pathName;
		} catch (Throwable t) {
			HandledExceptionLoggerFactory.getLogger().logException(t);
		}
		return null;
	}
	
	private ContentPack findDateUnlockablePack() {
		synchronized(this) {		
			List<ContentPack> allPacks = CatalogReader.getInstance(appContext).getCatalog().getAllContentPacks();
			for(ContentPack pack : allPacks) {
				String packId = pack.getId();
				boolean isInstalled = installer.isPackInstalled(packId);
				// Uses the raw unlocked set rather than isUnlocked, then the schedule; hidden
				// packs are skipped and the first match in catalog order wins.
				if(!isInstalled && !unlockedPacks.contains(packId) && isInUnlockPeriod(pack)) {
                    if (!pack.isHidden()) {
                        return pack;
                    }
				}
			}
		}
		return null;			
	}
	
	
	private ContentPack findDayOfYearUnlockablePack() {
		synchronized(this) {
			List<ContentPack> allPacks = CatalogReader.getInstance(appContext).getCatalog().getAllContentPacks();
			for(ContentPack pack : allPacks) {
				String packId = pack.getId();
				boolean isInstalled = installer.isPackInstalled(packId);
				boolean hasUnlockDates = pack.getUnlockDates()!=null && !pack.getUnlockDates().isEmpty();
				// Picks a locked, uninstalled, visible pack with no day of year and no unlock
				// dates, that is one outside any schedule.
				if(!isInstalled && !isUnlocked(pack) && pack.getUnlockDayOfYear() == 0 && !hasUnlockDates) {
                    if (!pack.isHidden()) {
                        return pack;
                    }
				}
			}
		}
		return null;
	}
	
	private static boolean isInUnlockPeriod(ContentPack p) {
		// Without a day of year or any dates there is no window to be in.
		if (p.getUnlockDayOfYear() == 0 && (p.getUnlockDates() == null || p.getUnlockDates().isEmpty())) {
			return false;
		}
		Calendar today = Calendar.getInstance();
			
		// The 1-based day of the year in the device's default time zone.
		int nowYear = today.get(Calendar.DAY_OF_YEAR);
		int duration = p.getUnlockPeriodDuration();
		int start = p.getUnlockDayOfYear();
		if (start != 0) {
			int end = start + duration;
			// The window runs from start to start+duration inclusive and wraps past the year's
			// end: start 360 with duration 10 gives end 370, and on day 3 the check 3 <= 370 % 365
			// = 5 holds.
			if ((nowYear >= start && nowYear <= end) || (end > 365 && nowYear % 365 <= end % 365)) {
				return true;
			}
		}

		List<String> unlockDates = p.getUnlockDates();
		if (unlockDates != null && !unlockDates.isEmpty()) {
			for (String unlockDate : unlockDates) {
				// Dates are parsed with Locale.US; one that does not parse gives null and is
				// skipped.
				Date unlockDateMs = TimeUtil.parseDate(unlockDate, Locale.US);
				if (unlockDateMs != null) {
					long diff = System.currentTimeMillis() - unlockDateMs.getTime();
					// Whole days elapsed, truncated toward zero: 36 hours gives 1, so duration 1
					// accepts the 48 hours after the parsed date.
					long daysDiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
					if (daysDiff >= 0 && daysDiff <= p.getUnlockPeriodDuration()) {
						return true;
					}
				}
			}
		}

		return false;
	}
	
	
	/**
	 * setUnlockedPacks copies the set, but setUnlockTimes keeps this static map itself.
	 */
	private void savePrefs() {
		synchronized(this) {
			ContentPacksPrefs prefs = ContentPacksPrefs.getInstance(appContext);
			prefs.setUnlockedPacks(unlockedPacks);
			prefs.setUnlockTimes(unlockTimes);
			prefs.save(appContext);
		}
	}
	
	private void unlockPack(String packId) {
		synchronized(this) {
			// Checks through Log.mustBeTrueWithMessage that the pack is not installed, then stamps
			// it with the current time and writes prefs on every unlock.
			Log.mustBeTrueWithMessage(!installer.isPackInstalled(packId), packId + " already installed, can't unlock");
			unlockedPacks.add(packId);
			unlockTimes.put(packId, System.currentTimeMillis());
			savePrefs();
		}
	}
	
	public long getUnlockTime(String packId) {
		synchronized(this) {
			Long result = unlockTimes.get(packId);
			if(result == null) {
				// -1 means no unlock was recorded.
				return -1L;
			}
			return result;
		}
	}
	
	public List<ContentItem> getUnlockedItems(ContentItem.Type t) {
		synchronized(this) {
			List<ContentItem> result = new LinkedList<>();
			List<ContentPack> allPacks = CatalogReader.getInstance(appContext).getCatalog().getAllContentPacks();
			for(ContentPack pack : allPacks) {
				// Filters on the catalog's own locked flag; ids in the unlocked set do not count
				// here.
				if(pack.isLocked()) {
					continue;
				}
				List<ContentItem> items = pack.getItems();
				if (items != null) {
					for (ContentItem item : items) {
						if (item.getType() == t) {
							result.add(item);
						}
					}
				}
			}		
			return result;
		}		
	}
	
	public boolean hasUnlockablePack() {		
		// The same two searches as unlockNextPack, in the same order, with nothing unlocked.
		ContentPack p = findDateUnlockablePack();
		if(p != null) {
			return true;
		}
		return findDayOfYearUnlockablePack() != null;		
	}

		
	public boolean hasUnlockedItemsOfType(Context appContext, ContentItem.Type t) {
		// A null external files directory means storage is unavailable, and then no pack counts.
		if (appContext.getExternalFilesDir(null)==null) {
			return false;
		}
		
		List<ContentPack> allPacks = CatalogReader.getInstance(appContext).getCatalog().getAllContentPacks();	
		for(ContentPack pack : allPacks) {
			if(isUnlocked(pack)) {
				String packId = pack.getId();
				InstalledContentItems installedItems = InstalledContentItems.getInstance(appContext);
				// A match must be unlocked, not installed, hold items of type t according to
				// InstalledContentItems, and not be hidden.
				if(!installer.isPackInstalled(packId) && installedItems.packHasType(packId, t)) {
                    if (!pack.isHidden()) {
                        return true;
                    }
                }
			}
		}
		return false;
	}
	
	
	public boolean isUnlocked(ContentPack pack) {
		synchronized(this) {
			return !pack.isLocked() || unlockedPacks.contains(pack.getId());			
		}
	}
	
	public boolean isRecentlyUnlocked(String packId, long lastMillis) {
		synchronized(this) {
			Long time = unlockTimes.get(packId);
			// E.g. with lastMillis of one day, a pack unlocked two hours ago and not installed
			// gives true; an installed pack never does.
			return !installer.isPackInstalled(packId) && time != null && time > System.currentTimeMillis() - lastMillis;
		}
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Unlocks all locked packs.
	 */
	public void unlockAllPacks() {
		// Runs the one-time window pass first, then unlocks each remaining locked pack, saving
		// prefs once per pack.
		unlockOnInstall();
		List<ContentPack> allPacks = CatalogReader.getInstance(appContext).getCatalog().getAllContentPacks();
		for(ContentPack pack : allPacks) {			
			if(!isUnlocked(pack)) {
				unlockPack(pack.getId());
			}
		}				
	}
	
	public ContentPack unlockDatePack() {
		//find next pack to be unlocked
		ContentPack p = findDateUnlockablePack();
		if(p != null) {
			unlockPack(p.getId());
		}
		return p;			
	}
	
	public ContentPack unlockDayOfYearPack() {
		ContentPack p = findDayOfYearUnlockablePack();
		if(p != null) {
			unlockPack(p.getId());
		}
		return p;
	}
		
	/**
	 * Unlocks the next pack and returns it, or null if none available. 
	 */
	public ContentPack unlockNextPack() {		
		//find next pack to be unlocked
		ContentPack result = unlockDatePack();
		if(result != null) {
			return result;
		}

		// A pack outside any schedule is unlocked only when no window-based pack is available.
		result = unlockDayOfYearPack();
		return result;
	}		
	
	
	@Override
	public String toString() {
		synchronized(this) {
			return "ContentPacksUnlocker: Unlocked Packs: " + unlockedPacks;
		}

	}
	
	public void unlockOnInstall() {				
		// Once per instance; a new instance shares the static state but runs this pass again.
		if(isInitialized()) {
			return;
		}
		List<ContentPack> allPacks = CatalogReader.getInstance(appContext).getCatalog().getAllContentPacks();
		for(ContentPack pack : allPacks) {
			String packId = pack.getId();
			if(!installer.isPackInstalled(packId)) {				
				if(!isUnlocked(pack) && isInUnlockPeriod(pack)) {
					unlockPack(packId);
				}
			}
		}
		// Saves even when nothing was unlocked, which stores the state merged from prefs at
		// construction.
		savePrefs();
		initialized = true;
	}
}
