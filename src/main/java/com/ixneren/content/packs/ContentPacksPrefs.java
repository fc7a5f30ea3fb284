/*
 * Keeps a single in-memory copy of pack state loaded from the EncryptedPreferences store:
 * installed and unlocked pack ids, install and unlock times, a recently used sticker list, two
 * notification flags and catalog packs stored as JSON strings. ContentPacksInstaller and
 * ContentPacksUnlocker push their collections in through the package-private setters and then call
 * save, which writes every field under one lock and commits. Changes stay in memory until save or
 * saveAsync runs, except that loading malformed pack JSON triggers an immediate save.
 */
package com.ixneren.content.packs;

import android.content.Context;

import com.google.gson.Gson;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.obfuscation.EncryptedPreferences;
import com.ixneren.common.android.obfuscation.PreferenceObfuscator;
import com.ixneren.content.catalog.ContentPack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * Holds information about installed and unlocked packs. Used internally by {@link ContentPacksInstaller} and {@link ContentPacksUnlocker}
 */
public class ContentPacksPrefs {

	private static ContentPacksPrefs instance;
	
	private Set<String> installedPacks;
	private Set<String> unlockedPacks;
	private Map<String, Long> unlockTimes;
	private Map<String, Long> installTimes;
    private List<String> recentStickerIds;
	
	private boolean showNotifications;
    private boolean hasShownRecentNotification;
    /**
     * Keyed by pack id and persisted as one Gson JSON string per pack, in map iteration order.
     */
    private Map<String, ContentPack> packs;

    private ContentPacksPrefs(Context appContext) {
		PreferenceObfuscator prefs = EncryptedPreferences.getPreferences(appContext);
		installedPacks = prefs.getStringSet(PREF_INSTALLED_PACKS, new HashSet<String>());
		unlockedPacks = prefs.getStringSet(PREF_UNLOCKED_PACKS, new HashSet<String>());
		showNotifications = prefs.getBoolean(PREF_SHOW_NOTIFICATIONS, true);
		unlockTimes = prefs.getLongMap(PREF_UNLOCK_TIMES, new HashMap<String, Long>());
		installTimes = prefs.getLongMap(PREF_INSTALL_TIMES, new HashMap<String, Long>());
        hasShownRecentNotification = prefs.getBoolean(PREF_HAS_SHOWN_RECENT_NOTIFICATION, false);
        recentStickerIds = prefs.getStringList(PREF_RECENTLY_USED_PACKS, new ArrayList<String>());
        List<String> packJsons = prefs.getStringList(PREF_DOWNLOADED_ALL_PACKS, new ArrayList<String>());
        loadPacks(appContext, packJsons);
	}

	public static ContentPacksPrefs getInstance(Context appContext) {
		synchronized (ContentPacksPrefs.class) {
			if (instance == null) {
				// The context is used only to load data here; later calls ignore their context
				// argument.
				instance = new ContentPacksPrefs(appContext.getApplicationContext());
			}
			return instance;			
		}
	}

    private List<String> toJsonList() {
        Gson gson = new Gson();
        List<String> ret = new ArrayList<>(packs.size());
        for (ContentPack pack : packs.values()) {
            String json = gson.toJson(pack);
            // Any '|' in a pack's JSON is logged and turned into a blank, so stored entries never
            // contain a pipe.
            if (json.contains("|")) {
                HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Replacing pipes in json with blanks: "+json));
                json = json.replace("|", " ");
            }
            ret.add(json);
        }
        return ret;
    }

    private void loadPacks(Context appContext, List<String> packJsons) {
        Gson gson = new Gson();
        packs = new HashMap<>(packJsons.size());
        boolean threwExceptions = false;
        for (String json : packJsons) {
            try {
                ContentPack pack = gson.fromJson(json, ContentPack.class);
                // A later entry with the same id overwrites an earlier one.
                putPack(pack);
            } catch (Throwable t) {
                HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
                logger.logMessage("Malformed json:" + json);
                logger.logMessage("Entire value:" + packJsons);
                logger.logException(t);
                threwExceptions = true;
            }
        }

        // Rewrites the stored list from packs, which lacks the entries that failed to parse, so
        // they are dropped and not logged again on the next start.
        if (threwExceptions) {
            save(appContext);
        }
    }

    void putPack(ContentPack pack) {
        synchronized (this) {
            packs.put(pack.getId(), pack);
        }
    }

    public void markRecentlyUsed(String stickerId) {
        synchronized (this) {
            // remove and add to head:
            int recentIndex = recentStickerIds.indexOf(stickerId);
            if (recentIndex >= 0) {
                recentStickerIds.remove(recentIndex);
            }
            // E.g. [a, b, c] marked with b gives [b, a, c]; an unknown id is just prepended. The
            // list has no size cap and is stored only by a later save.
            recentStickerIds.add(0, stickerId);
        }
    }

    /**
     * A detached HashMap, so the installer's edits reach prefs only through setInstallTimes.
     */
    Map<String, Long> getInstallTimesCopy() {
        synchronized (this) {
            Map<String, Long> ret = new HashMap<>();
            ret.putAll(installTimes);
            return ret;
        }
    }

    Set<String> getInstalledPacks() {
        // Returns the live set, unlike getUnlockedPacks, which copies.
        return installedPacks;
    }

    ContentPack getPack(String packId) {
        return packs.get(packId);
    }

    Collection<ContentPack> getAllPacks() {
        return packs.values();
    }

    public List<String> getRecentStickerIds() {
        return recentStickerIds;
    }
	
	Map<String, Long> getUnlockTimes() {
		// Live map; the unlocker copies its entries into its own static map.
		return unlockTimes;
	}

	Set<String> getUnlockedPacks() {
        synchronized (this) {
            return new HashSet<>(unlockedPacks);
        }
    }

    public boolean isShowNotifications() {
		return showNotifications;
	}

    ContentPack removePack(String packId) {
        synchronized (this) {
            return packs.remove(packId);
        }
    }

    public void save(Context appContext) {
        // Holding the lock while writing keeps the synchronized mutators from changing fields
        // halfway through a save.
        synchronized (this) {
            PreferenceObfuscator prefs = EncryptedPreferences.getPreferences(appContext);
            prefs.putStringSet(PREF_INSTALLED_PACKS, installedPacks);
            prefs.putStringSet(PREF_UNLOCKED_PACKS, unlockedPacks);
            prefs.putBoolean(PREF_SHOW_NOTIFICATIONS, showNotifications);
            prefs.putLongMap(PREF_UNLOCK_TIMES, unlockTimes);
            prefs.putLongMap(PREF_INSTALL_TIMES, installTimes);
            prefs.putBoolean(PREF_HAS_SHOWN_RECENT_NOTIFICATION, hasShownRecentNotification);
            prefs.putStringList(PREF_RECENTLY_USED_PACKS, recentStickerIds);

            List<String> packJsons = toJsonList();
            prefs.putStringList(PREF_DOWNLOADED_ALL_PACKS, packJsons);

            // All the puts above land in storage together with this commit.
            prefs.commit();
        }
    }

    public void saveAsync(Context appContext) {
        final Context finalAppContext = appContext.getApplicationContext();
        // Each call starts its own thread; overlapping calls run their saves one after another
        // because of the lock inside save.
        new Thread() {
            @Override
            public void run() {
                ContentPacksPrefs.this.save(finalAppContext);
            }
        }.start();
    }

    void setInstallTimes(Map<String, Long> installTimes) {
        synchronized (this) {
            // Keeps the caller's map itself, so the caller's later changes show up in the next
            // save.
            this.installTimes = installTimes;
        }
    }

    void setInstalledPacks(Set<String> installedPacks) {
        // Copies, so the caller's later edits need another call before a save sees them.
        this.installedPacks = new HashSet<>(installedPacks);
    }

	public void setShowNotifications(boolean showNotifications) {
		this.showNotifications = showNotifications;
	}

	void setUnlockTimes(Map<String, Long> unlockTimes) {
		this.unlockTimes = unlockTimes;
	}
	
	void setUnlockedPacks(Set<String> unlockedPacks) {
        synchronized (this) {
            this.unlockedPacks = new HashSet<>(unlockedPacks);
        }
    }
	
	
	// keys for storing prefs
	private static final String PREF_INSTALLED_PACKS = "com.ixneren.contentpacks.ip";
	/**
	 * Changing any key's value orphans what earlier saves wrote under it.
	 */
	private static final String PREF_UNLOCKED_PACKS = "com.ixneren.contentpacks.up";
	private static final String PREF_SHOW_NOTIFICATIONS = "com.ixneren.contentpacks.sn";
	private static final String PREF_UNLOCK_TIMES = "com.ixneren.contentpacks.ut";
	private static final String PREF_INSTALL_TIMES = "com.ixneren.conttentpacks.it";
    private static final String PREF_HAS_SHOWN_RECENT_NOTIFICATION = "com.ixneren.contentpacks.hsrnai";
    private static final String PREF_RECENTLY_USED_PACKS = "com.ixneren.contentpacks.rus";
    private static final String PREF_DOWNLOADED_ALL_PACKS = "com.ixneren.contentpacks.dap";

}
