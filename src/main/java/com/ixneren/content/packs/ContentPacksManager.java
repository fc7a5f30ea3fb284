/*
 * Process-wide holder that builds the installer and the unlocker that depends on it; getInstaller
 * and getUnlocker return null until init has run.
 */
package com.ixneren.content.packs;

import android.content.Context;

public class ContentPacksManager {
    private static ContentPacksManager instance;

    private ContentPacksInstaller installer;
    private ContentPacksUnlocker unlocker;

    private ContentPacksManager() {
    }

    public static ContentPacksManager getInstance() {
        if (instance == null) {
            instance = new ContentPacksManager();
        }
        return instance;
    }

    public ContentPacksInstaller getInstaller() {
        return installer;
    }

    public ContentPacksUnlocker getUnlocker() {
        return unlocker;
    }

    /**
     * Initializes the packs installer and unlocker. The destination path will be used for all
     * pack content files.
     */
    public void init(Context context, String downloadBaseUrl, String destinationPath, ContentPacksInstaller.Listener listener) {
        Context appContext = context.getApplicationContext();
        // The installer comes first because the unlocker's constructor reads installed state
        // through it; calling init again replaces both objects.
        installer = new ContentPacksInstaller(appContext, downloadBaseUrl, destinationPath, listener);
        unlocker = new ContentPacksUnlocker(appContext, installer);
    }

}
