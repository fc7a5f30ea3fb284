/*
 * Downloads pack archives from a base URL into one destination folder and keeps the set of
 * installed pack ids with their install times. installPack runs downloadPack on the calling thread
 * and, only when that succeeds, finishInstall, which marks and persists the pack, tracks an
 * analytics event, loads the pack's items into InstalledContentItems and notifies the listener.
 * The installed set and time map are read from ContentPacksPrefs once in the constructor and
 * written back by savePrefs after every change. installAutomaticPacks and reinstallBrokenPacks
 * walk the catalog and feed packs into the same download path.
 */
package com.ixneren.content.packs;

import android.content.Context;

import com.ixneren.common.Callbacks.Callback;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.Downloader;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/***
 * Responsible for downloading, installing and uninstalling packs
 */
public class ContentPacksInstaller {
    private static final String TAG = ContentPacksInstaller.class.getSimpleName();
	private static ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Starts as the very set ContentPacksPrefs holds; savePrefs gives prefs a copy through
	 * setInstalledPacks, so after the first save the two are separate objects.
	 */
	private Set<String> installedPacks = new HashSet<>();
    private String downloadBaseUrl;
    /**
     * While this is null, downloadPack logs and refuses every download.
     */
    private String destinationPath;

    private Map<String, Long> installTimes;  // Map using pack IDs as keys and time of installation as value (ms. since 1970).

    public interface Listener {
        void onInstalled(String packId);
    }

    private Listener listener;

	ContentPacksInstaller(Context appContext, String downloadBaseUrl, String destinationPath, Listener listener) {
        this.listener = listener;
        this.downloadBaseUrl = downloadBaseUrl;
        this.destinationPath = destinationPath;

        ContentPacksPrefs prefs = ContentPacksPrefs.getInstance(appContext);
        installedPacks = prefs.getInstalledPacks();
        // A detached copy; prefs sees changes only when savePrefs passes this map to
        // setInstallTimes, after which prefs holds this same map.
        installTimes = prefs.getInstallTimesCopy();
    }

    /***
     * Downloads a pack, returning result synchronously (doesn't add to installed packs yet!)
     */
    private boolean downloadPack(final Context appContext, final String packId, final Callback<Integer> progressCallback) {
        if (destinationPath == null) {
            HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
            logger.logException(new IllegalStateException("Can't download ["+packId+"]. Destination path is null. Probably storage was not accesible at startup"));
            return false;
        }

        // For packId "summer" this is downloadBaseUrl + "summer.czip"; the archive is fetched and
        // unzipped into destinationPath before the call returns, and progressCallback may be null.
        String downloadUrl = downloadBaseUrl + packId + ".czip";
        return Downloader.downloadAndUnzip(appContext, downloadUrl, Downloader.ZipType.CHECKSUMMED_ZIP, destinationPath, false, progressCallback);
    }

    private void finishInstall(final Context appContext, final String packId) {
        // Marking and saving come first, so by the time the listener runs isPackInstalled(packId)
        // is already true and stored; the time is epoch milliseconds.
        markPackInstalled(appContext, packId, System.currentTimeMillis());
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("packInstalled", packId);

        InstalledContentItems.getInstance(appContext).loadPack(appContext, packId);
        if (listener != null) {
            listener.onInstalled(packId);
        }
    }

	/**
	 * Writes every field of the shared ContentPacksPrefs, unlock data included, on the caller's
	 * thread.
	 */
	private void savePrefs(Context appContext) {
		ContentPacksPrefs prefs = ContentPacksPrefs.getInstance(appContext);
		prefs.setInstalledPacks(installedPacks);
        prefs.setInstallTimes(installTimes);
		prefs.save(appContext);		
	}

    public Long getInstallTime(String packId) {
        return installTimes.get(packId);
    }

    /**
     * Deletes pack archives that downloads left in the external cache without finishing.
     */
    public void cleanUp(Context appContext) {
        File cacheDir = appContext.getExternalCacheDir();
        File[] files = cacheDir == null ? null : cacheDir.listFiles();
        // No external cache directory or an unreadable listing leaves nothing to delete; failed
        // deletes are ignored.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith(".czip")) {
                file.delete();
            }
        }
    }

    /**
     * The packs' server, with its trailing separator: archives and previews lie under it.
     */
    public String getDownloadBaseUrl() {
        return downloadBaseUrl;
    }

    public String getPreviewPath(String packId) {
        return downloadBaseUrl + packId + PREVIEW_SUFFIX_AND_EXTENSION;
    }

    /**
     * Blocks the calling thread for the whole download; false means destinationPath was null or
     * the download failed, and the pack stays uninstalled.
     */
    public boolean installPack(final Context appContext, final String packId, final Callback<Integer> progressCallback) {
        final boolean success = downloadPack(appContext, packId, progressCallback);
        if (success) {
            finishInstall(appContext, packId);
        }
        return success;
	}

	public void installAutomaticPacks(final Context appContext) {
        List<ContentPack> allPacks = CatalogReader.getInstance(appContext).getCatalog().getAllContentPacks();
        for (ContentPack pack : allPacks) {
            String packId = pack.getId();
            // Catalog order, one blocking download at a time; a failed pack stays uninstalled, so
            // a later call tries it again.
            if (!isPackInstalled(packId) && pack.isInstallAutomatically()) {
                installPack(appContext, packId, null);
            }
        }
	}
	
	public boolean isPackInstalled(String packId) {
		return installedPacks.contains(packId); 
	}
	
	/**
	 * Also callable directly with a chosen time; marking an already installed pack just overwrites
	 * its time.
	 */
	public void markPackInstalled(Context appContext, String packId, long installedTimeMs) {
		installedPacks.add(packId);
        installTimes.put(packId, installedTimeMs);
		savePrefs(appContext);
	}
    
    
    /** Returns true if something was uninstalled */
    public boolean uninstallPack(Context appContext, String packId) {   
    	boolean uninstalled = false;
    	
    	//TODO: actually remove the files
    	
    	uninstalled |= installedPacks.remove(packId);    	
        // The right side of |= is always evaluated, so both the set and the time map lose the id
        // even when only one of them held it.
        uninstalled |= installTimes.remove(packId)!=null;
        
        // Prefs are written when the id was in the installed set or the time map.
        if(uninstalled) {
        	savePrefs(appContext);
        }
        
        return uninstalled;
    }


    /**
     * Finds installed catalog packs with an external asset file missing from disk and downloads
     * each again, synchronously and with no progress callback.
     */
    public void reinstallBrokenPacks(final Context appContext) {
		List<ContentPack> allPacks = CatalogReader.getInstance(appContext).getCatalog().getAllContentPacks();
		
		List<ContentPack> brokenPacks = new ArrayList<>(allPacks.size());
		
		for(ContentPack pack : allPacks) {
			String packId = pack.getId();
			if (!isPackInstalled(packId)) {
				continue;
			}

			if (pack.getItems() != null) {
				for (ContentItem item : pack.getItems()) {
					AssetUri assetUri = item.getAssetUri();
					// Items with no asset, or an asset that is not external, have no file to
					// check.
					if (assetUri == null || !assetUri.isExternal()) {
						continue;
					}
					// The file is <type value>/<asset name> resolved by Files.getPacksFile; a null
					// path counts as missing.
					String filePath = Files.getPacksFile(appContext, FileUtil.joinPaths(item.getType().getValue(), assetUri.getName()));
					boolean fileExists = filePath!=null && FileUtil.fileExists(filePath);
					if (!fileExists) {
						brokenPacks.add(pack);
						// One missing file is enough, and break keeps the pack from being listed
						// twice.
						break;
					}
				}
			}
		}

		for(ContentPack brokenPack : brokenPacks) {
			HandledExceptionLoggerFactory.getLogger().logMessage(TAG+": Re-installing pack due to missing content files. Pack id:"+brokenPack.getId());
			// Only the download is repeated: the pack already counts as installed, so no time,
			// analytics or listener call follows.
			downloadPack(appContext, brokenPack.getId(), null);
		}
    }

    private static final String PREVIEW_SUFFIX_AND_EXTENSION = "_preview.jpg";

}
