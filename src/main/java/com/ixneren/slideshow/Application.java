/*
 * Process-wide Application that sets up shared services at startup. onCreate stores the static
 * instance and registers crash reporting, then returns early in the face-database process, which
 * gets only the face database existence check. In the main process it goes on to configure
 * analytics and remote-config defaults, ads, content packs and fonts, in-app purchase keys,
 * background jobs and user ids, and ends with library setup and feature notifications. getInstance
 * exposes the instance that onCreate set.
 */
package com.ixneren.slideshow;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixneren.ads.InterstitialOnLaunch;
import com.ixneren.ads.NativeAdsIds;
import com.ixneren.ads.lib.BannerManager;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.Callbacks;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.InstallationId;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.IxnerenApplication;
import com.ixneren.common.android.billing.IapKeysProvider;
import com.ixneren.common.android.billing.IapKeysProviderFactory;
import com.ixneren.common.android.experiments.ExperimentUtil;
import com.ixneren.common.android.geo.GeoCodingServiceProvider;
import com.ixneren.common.android.notifications.NotificationCancellerProvider;
import com.ixneren.common.android.photoshoot.PhotoshootDetectorManager;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.packs.ContentPacksInstaller;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.crashlytics.lib.CrashlyticsLib;
import com.ixneren.facedetection.FaceDatabase;
import com.ixneren.photopicker.PhotoPickerPrefs;
import com.ixneren.photosuite.ads.DocListAdsHelper;
import com.ixneren.photosuite.drawer.PhotoSuiteDrawer;
import com.ixneren.photosuite.editor.ShareUtils;
import com.ixneren.photosuite.editor.notifications.EditorExtraNotificationProvider;
import com.ixneren.photosuite.editor.providers.JobsProviderFactory;
import com.ixneren.photosuite.jobs.PeriodicTaskService;
import com.ixneren.photosuite.jobs.PhotosuiteNotificationManager;
import com.ixneren.slideshow.moviestyle.transition.CustomTransitions;
import com.ixneren.slideshow.paywall.PayWall;
import com.ixneren.slideshow.paywall.PayWallCountryExempt;
import com.ixneren.textpicker.DynamicFontCatalog;
import com.ixneren.video.rendering.VideoRenderingService;

import java.util.concurrent.Callable;

public class Application extends MultiDexApplication {

    public static final String COLLAGE_MAKER_PACKAGE = IxnerenAppInfo.COLLAGE_MAKER.getPackageName();
    public static final String FACE_EDITOR_PACKAGE = IxnerenAppInfo.FACE_EDITOR.getPackageName();
    public static final String FACE_CHANGER_PACKAGE = IxnerenAppInfo.FACE_CHANGER2.getPackageName();


    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    /**
     * Called late in onCreate, after any preference upgrade has run.
     */
    private void initPhotoshootDetector() {
        PhotoshootDetectorManager.getInstance().setListener(new SlideshowMakerPhotoshootListener());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so getInstance() is non-null for the rest of startup.
        instance = this;
        CrashlyticsLib.register(this);

        // Runs in every process, including the face-database one; the result is kept so a build
        // can be scheduled further down.
        boolean firstRunFaceDb = FaceDatabase.initExistence(this);
        boolean faceDbProcess = AndroidUtil.isFaceDbProcess(this);
        // In that process nothing below is configured: no analytics, ads, jobs or content packs.
        if (faceDbProcess) {
            new StringBuilder().append("Skipping rest of application initialization, as we are on faceDb process: ")
                    .append(AndroidUtil.getProcessName(this));
            return;
        }

        // The shared framework is initialized here, before the ads, analytics and
        // remote-config-dependent calls that follow. The remote-config defaults are String arrays
        // gathered from each module plus one inline array.
        IxnerenApplication.initialize(this, new IxnerenApplication.Features.Builder()
                .setAnalytics(this, "YOUR_ANALYTICS_API_KEY")
                .enableGoogleAnalytics(this, "UA-00000000-0", 10.0)
                .enableFacebookAnalytics(this)
                .enableFirebaseAnalytics(this)
                .setAdsAppId("YOUR_ADMOB_APP_ID")
                .setRemoteConfigDefaults(new String[0], SlideshowLib.getDefaultConfigs(), PayWallCountryExempt.getExemptCountryCodes(), PhotoPickerPrefs.getQueries(),
                        GeoCodingServiceProvider.getRequestParams(), IxnerenAds.getRemoteConfigDefaultValues(),
                        PhotoSuiteDrawer.getDefaultDrawerOrder(), DocListAdsHelper.getRemoteConfigDefaults(), ExperimentUtil.getRemoteConfigKeys(),
                        InterstitialOnLaunch.getDefaultValues(), VideoSupportVerifier.getDefaultRemoteConfig(), ShareUtils.getGmailAttachmentSizeConfig(),
                        new String[]{"doclist_promo_apps", ".pcm,.fc2,.fe"},
                        PayWall.getPayWallDefaults()
                )
                .build());


        VideoRenderingService.createNotificationChannels(this);
        // Banner visibility is decided before the banner slot is set and the ads library is
        // initialized.
        AdsHelper.updateBannerVisibility(this);
        BannerManager.setSlotId("YOUR_BANNER_AD_UNIT_ID");
        IxnerenAds.initApp(this);
        NativeAdsIds.setAdId(NativeAdsIds.Slot.FB_EXTENSIONS_LIST, "YOUR_FB_EXTENSIONS_LIST_PLACEMENT_ID");
        NativeAdsIds.setAdId(NativeAdsIds.Slot.FB_POST_SHARE_WALL, "YOUR_FB_POST_SHARE_WALL_PLACEMENT_ID");
        NativeAdsIds.setAdId(NativeAdsIds.Slot.FB_DOC_LIST, "YOUR_FB_DOC_LIST_PLACEMENT_ID");
        NativeAdsIds.setAdId(NativeAdsIds.Slot.FB_DOC_LIST_2ND, "YOUR_FB_DOC_LIST_2ND_PLACEMENT_ID");
        // The callable returns true only when at least one user-generated slideshow exists on
        // disk.
        InterstitialOnLaunch.init(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", 1,
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return Files.countSlideshows(Application.this, Files.SlideshowType.USER_GENERATED) > 0;
                    }
                });

        // Initializing and installing content packs
        ContentPacksManager.getInstance().init(this, "https://content.example/", com.ixneren.common.android.Files.getPacksDir(this), new ContentPacksInstaller.Listener() {

            @Override
            public void onInstalled(String id) {
                // Fonts are reloaded from the packs' fonts directory only when the installed pack
                // contains a FONT item.
                if (InstalledContentItems.getInstance(getApplicationContext()).packHasType(id, ContentItem.Type.FONT)) {
                    FontCatalog.getInstance().loadFontsFromDir(FileUtil.joinPaths(com.ixneren.common.android.Files.getPacksDir(getApplicationContext()), "fonts"));
                }

                // Transitions and director options are rebuilt after every pack install, whatever
                // the pack holds.
                CustomTransitions.getInstance().registerAll();
                MovieDirectorList.initOptions();
            }

        });

        NotificationCancellerProvider.setInstance(PhotosuiteNotificationManager.getInstance());

        if (AndroidUtil.hasPendingFontInstall(this)) {
            // The pending font reload and dynamic font reinstall run on a background thread, so
            // onCreate does not wait for them.
            AndroidUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    FontCatalog.getInstance().loadFontsFromDir(FileUtil.joinPaths(com.ixneren.common.android.Files.getPacksDir(getApplicationContext()), "fonts"));
                    DynamicFontCatalog.installPreviouslyInstalledDynamicFonts(getApplicationContext());
                }
            });
        }

        // The face database build is scheduled only when initExistence returned true.
        if (firstRunFaceDb) {
            FaceDatabase.scheduleBuild(this);
        }

        if (Flags.isOverscrollPrevented()) {
            // Copies the local overscroll flag into the common Flags store under the photopicker
            // key.
            com.ixneren.common.android.Flags.getInstance().setFlag("com.ixneren.photopicker.flag.prevent_overscroll", true);
        }

        // Registers the in-app purchase provider with the remove-ads product id, its key string
        // and this app's signing hash.
        IapKeysProviderFactory.setInstance(new IapKeysProvider(
                "com.ixneren.slideshow.remove_ads",
                "kZTgLwRdGnTLKrf7PrMADpmIZG4g8broIfldGIYg6CcGv6sF+V1XatxIJCweTAJ9WUsLVQyCfTsmtcagLSotrvBnE6dJRhW1iF2LcBUtzVOYDF7liHOOZe4+1L0YNq1ZuauUBJXIRgQN4GVO9GkWiOfZmZojVhdVuSGFDS+OGDv4roHmLdU9ai8+v6goPhhkTeGCvxbBvcmxS20JwDtwyQ7IejGu75s35MVtW1cHGvCTpSA0ly5+tNkoraMwhTLqHMV38h7F7jkKWYf4KhKr5PpjtbpNggHK1aQBwDQ78Yy4xDLprzviEGiCCiDh5dVi50rx2j16YXlt9IInRxp1dNFLtHFl/s/CQuD36SErXB83XDghmJYb3x1QFLSItcqc0UsRbtrkFrFM7iIG+gvB9pnMbDgsiJhQeLxwdcVNlNxLpcWn+q3UthnxTXF48E/t1VFkfCJBEZKSGzi3RsbbDhll+CqaAluFQ8r+b7bCbgTCGD39t0oVS/KdcqGPDY1ewsyw4CPTEKv5ooK50DCwNGQ6s54t3hf+BQvu0IXH7zlrB9X5FIuxYiuocjHPbyKwZ8cPKQGzYlqFV0sfzVbzuQ==",
                AndroidUtil.getSigningHash(this), "(C) All rights reserved."));
        JobsProviderFactory.setJobsProvider(new EditorExtraNotificationProvider(this));
        // These three background tasks are scheduled again on every main-process start.
        PeriodicTaskService.schedule(this, PeriodicTaskService.Run.ON_SCHEDULE);
        CleanUpJobService.schedule(this);
        GlobalBroadcastReceiver.scheduleAlarm(this);

        // The migration runs only while the migrate_photoshoot_prefs preference reads true, and a
        // warning is logged each time it runs.
        if (AndroidUtil.getBooleanPref(this, "migrate_photoshoot_prefs", null)) {
            Log.logWarning("Upgrade", "First time running upgrade");
            Prefs.upgradeFromOldVersion(this);
        }

        initPhotoshootDetector();

        // The same installation id is set on crash reports, the handled-exception logger, Firebase
        // Analytics and the app's analytics provider. The callback may fire after onCreate has
        // returned.
        InstallationId.getInstallationIdAsync(this, new Callbacks.Callback<String>() {
            @Override
            public void onResult(String deviceId) {
                CrashlyticsLib.setDeviceUserId(Application.this, deviceId);
                HandledExceptionLoggerFactory.getLogger().logKeyValue("deviceId", deviceId);
                FirebaseAnalytics.getInstance(Application.this).setUserId(deviceId);
                AnalyticsFactory.getAnalytics().setUserId(deviceId);
            }
        });

        // The slideshow library is initialized after every service above has been configured.
        SlideshowLib.initialize(this);

        NewFeatureNotification.showVideoFeatureNotification(this);

        NewFeatureNotification.showSale2017Notification(this);

    }
}
