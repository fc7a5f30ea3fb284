/*
 * Keeps the app's settings and flags in memory for the process, one instance per application
 * context. The constructor starts a background read of the "slideshow" preferences file into the
 * fields and then fires loadSignal. Accessors that touch a stored field first wait on that signal,
 * so a call right after getInstance blocks until the read ends. Setters change only the in-memory
 * value and return this for chaining. Nothing reaches disk until save or saveAsync writes every
 * field back. The two ad-spacing getters read remote config directly instead of the file.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixneren.common.TipPrefsHelper;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.photoshoot.PhotoshootPrefs;
import com.ixneren.common.concurrent.OneTimeSignal;
import com.ixneren.video.rendering.VideoQuality;

/**
 * Single cached copy of the app's "slideshow" preferences, loaded on a background thread; every
 * public method waits for that load before touching fields.
 */
public class Prefs {

  private static final String PREFS_NAME = "slideshow";

  /**
   * The application context; getInstance also compares it to tell whether the cached instance
   * still belongs to the caller's application.
   */
  private final Context appContext;
  // Tips, hints and first uses share one set of single-character ids.
  private TipPrefsHelper tipPrefs;
  // Set once ads are removed: by the purchase, a promo code or a restored purchase.
  private boolean hasRun;
  private boolean splashSeen;
  private int photoshootCount;
  private int slideshowsCreated;
  private boolean autoGalleryNotificationEnabled;
  /**
   * Epoch milliseconds. No setter here changes it, so once saved it keeps the time of the first
   * load that found the key missing.
   */
  private long sessionStartTime;
  private boolean adFreeInTrial;
  private boolean showFullScreenUpsell;
  private boolean showGetUpsell;
  /**
   * Stored as the VideoQuality code string, not the enum; getVideoQuality converts it on each
   * read.
   */
  private String videoQuality;
  // The watermark and trailer switch.
  private boolean useHardwareEncoding;
  private boolean useHevc;
  private boolean useDirectMediaPlayer;
  private boolean whatsNewShown;
  private boolean upgradePromptShown;
  private boolean showMovieAds;
  private boolean fullscreenAdsToPay;
  private boolean fullscreenEarlyAds;
  private boolean creditPurchased;
  private boolean extendedTrial;

  /**
   * Replaced, not reused, when getInstance is called with a different application context.
   */
  private static Prefs instance;
  /**
   * Fired once by the background load; after that, waitForLoad returns at once.
   */
  private final OneTimeSignal loadSignal = new OneTimeSignal();

  private Prefs(final Context appContext) {
    this.appContext = appContext;
    // The read is handed to AndroidUtil.runInBackground, so getInstance returns without waiting
    // for it. Until loadSignal fires, the fields hold Java defaults (null, false, 0).
    AndroidUtil.runInBackground(new Runnable() {
      @Override
      public void run() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        tipPrefs = TipPrefsHelper.parse(prefs.getString("ts", ""));
        hasRun = prefs.getBoolean("hr", false);
        splashSeen = prefs.getBoolean("ss", false);
        photoshootCount = prefs.getInt("psc", 0);
        slideshowsCreated = prefs.getInt("sc", 0);
        autoGalleryNotificationEnabled = prefs.getBoolean("agne", true);
        // A missing start time defaults to now, and save writes it back.
        sessionStartTime = prefs.getLong("sst", System.currentTimeMillis());
        adFreeInTrial = prefs.getBoolean("afit", false);
        showFullScreenUpsell = prefs.getBoolean("sfsu", true);
        showGetUpsell = prefs.getBoolean("sgu", true);
        videoQuality = prefs.getString("vq", VideoQuality.HIGH_QUALITY.getCode());
        useHardwareEncoding = prefs.getBoolean("uhe", true);
        useHevc = prefs.getBoolean("uhevc", false);
        useDirectMediaPlayer = prefs.getBoolean("udmp", false);
        whatsNewShown = prefs.getBoolean("wns", false);
        upgradePromptShown = prefs.getBoolean("ups", false);
        showMovieAds = prefs.getBoolean("sma", true);
        fullscreenAdsToPay = prefs.getBoolean("fatp", true);
        fullscreenEarlyAds = prefs.getBoolean("fea", true);
        creditPurchased = prefs.getBoolean("cp", false);
        extendedTrial = prefs.getBoolean("et", false);

        // Signalled last, after every field is assigned, so a waiter never sees a partly filled
        // set.
        loadSignal.signal();
      }
    });
  }

  /**
   * Synchronized so two threads cannot each build an instance and start two loads. A different
   * application context discards the old instance, including any changes not yet saved, and starts
   * a fresh read.
   */
  public static synchronized Prefs getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    if (instance == null || instance.appContext != appContext) {
      instance = new Prefs(appContext);
    }

    return instance;
  }

  /**
   * Older versions kept the photoshoot switches in the default preferences; they move to
   * PhotoshootPrefs and the migration flag is cleared.
   */
  public static void upgradeFromOldVersion(Context context) {
    SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(context);
    PhotoshootPrefs photoshootPrefs = PhotoshootPrefs.getInstance(context);
    // Each old key falls back to the current PhotoshootPrefs value, so a missing old key leaves
    // that setting as it is.
    photoshootPrefs.setExifEnabled(old.getBoolean("com.ixneren.photoshoot.epp", photoshootPrefs.isExifEnabled()));
    photoshootPrefs.setSpnEnabled(old.getBoolean("com.ixneren.photoshoot.spn", photoshootPrefs.isSpnEnabled()));
    photoshootPrefs.save(context);
    // The flag is removed only after the migrated values have been passed to save.
    old.edit().remove("migrate_photoshoot_prefs").apply();
  }

  /**
   * On interrupt the exception is logged and the method returns, so the caller goes on whether or
   * not the load has finished.
   */
  private void waitForLoad() {
    try {
      loadSignal.await();
    } catch (InterruptedException e) {
      HandledExceptionLoggerFactory.getLogger().logException(e);
    }
  }

  /**
   * Synchronized so concurrent saves do not interleave their edits. commit blocks the calling
   * thread until the write finishes; saveAsync runs this same write on a background thread.
   */
  public synchronized void save() {
    waitForLoad();

    SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    // Every field is written on each save, including those with no setter, so after a save the
    // stored keys match memory exactly.
    editor.putString("ts", tipPrefs.serialize());
    editor.putBoolean("hr", hasRun);
    editor.putBoolean("ss", splashSeen);
    editor.putInt("psc", photoshootCount);
    editor.putInt("sc", slideshowsCreated);
    editor.putBoolean("agne", autoGalleryNotificationEnabled);
    editor.putLong("sst", sessionStartTime);
    editor.putBoolean("afit", adFreeInTrial);
    editor.putBoolean("sfsu", showFullScreenUpsell);
    editor.putBoolean("sgu", showGetUpsell);
    editor.putString("vq", videoQuality);
    editor.putBoolean("uhe", useHardwareEncoding);
    editor.putBoolean("uhevc", useHevc);
    editor.putBoolean("udmp", useDirectMediaPlayer);
    editor.putBoolean("wns", whatsNewShown);
    editor.putBoolean("ups", upgradePromptShown);
    editor.putBoolean("sma", showMovieAds);
    editor.putBoolean("fatp", fullscreenAdsToPay);
    editor.putBoolean("fea", fullscreenEarlyAds);
    editor.putBoolean("cp", creditPurchased);
    editor.putBoolean("et", extendedTrial);
    editor.commit();
  }

  /**
   * Returns at once; the caller learns neither when the write ends nor whether commit succeeded.
   */
  public void saveAsync() {
    AndroidUtil.runInBackground(new Runnable() {
      @Override
      public void run() {
        save();
      }
    });
  }

  /**
   * True once ads are removed (purchase, promo code or restore), despite the name.
   */
  public boolean hasRun() {
    waitForLoad();
    return hasRun;
  }

  /**
   * The flag can only be set, never cleared, through this class, and it is kept across launches
   * only after a save.
   */
  public Prefs markHasRunOnSetup() {
    waitForLoad();
    hasRun = true;
    return this;
  }

  /**
   * Like hasRun, and despite its name, true once ads are removed (paid): its callers let a paid
   * user turn the watermark off and offer the sale to the others.
   */
  public boolean shouldShowAds() {
    return hasRun();
  }

  /**
   * A fresh install reads the default false for "ss", so this is true until setSplashSeen(true) is
   * called; it stays false across launches only once saved.
   */
  public boolean isFirstRun() {
    waitForLoad();
    return !splashSeen;
  }

  public Prefs setSplashSeen(boolean splashSeen) {
    waitForLoad();
    this.splashSeen = splashSeen;
    return this;
  }

  /**
   * Delegates to TipPrefsHelper with the single-character id. For example, isFirstUse('x') stays
   * true until clearFirstUse('x') marks it seen.
   */
  public boolean isFirstUse(char c) {
    waitForLoad();
    return tipPrefs.shouldShowChar(c);
  }

  public Prefs clearFirstUse(char c) {
    waitForLoad();
    tipPrefs.markSeenChar(c);
    return this;
  }

  /**
   * The tip and hint methods are the same check and mark as isFirstUse and clearFirstUse.
   * Recording tip 'a' therefore also clears hint 'a' and first use 'a'.
   */
  public boolean hasTip(char c) {
    return isFirstUse(c);
  }

  public Prefs recordTip(char c) {
    return clearFirstUse(c);
  }

  public boolean shouldShowHint(char c) {
    return isFirstUse(c);
  }

  public Prefs setHintShown(char c) {
    return clearFirstUse(c);
  }

  public int getPhotoshootCount() {
    waitForLoad();
    return photoshootCount;
  }

  public Prefs setPhotoshootCount(int photoshootCount) {
    waitForLoad();
    this.photoshootCount = photoshootCount;
    return this;
  }

  public int getSlideshowsCreated() {
    waitForLoad();
    return slideshowsCreated;
  }

  public Prefs setSlideshowsCreated(int slideshowsCreated) {
    waitForLoad();
    this.slideshowsCreated = slideshowsCreated;
    return this;
  }

  public boolean isAutoGalleryNotificationEnabled() {
    waitForLoad();
    return autoGalleryNotificationEnabled;
  }

  public long getSessionStartTime() {
    waitForLoad();
    return sessionStartTime;
  }

  public boolean isAdFreeInTrial() {
    waitForLoad();
    return adFreeInTrial;
  }

  public boolean isShowFullScreenUpsell() {
    waitForLoad();
    return showFullScreenUpsell;
  }

  public Prefs setShowFullScreenUpsell(boolean showFullScreenUpsell) {
    waitForLoad();
    this.showFullScreenUpsell = showFullScreenUpsell;
    return this;
  }

  public boolean isShowGetUpsell() {
    waitForLoad();
    return showGetUpsell;
  }

  public Prefs setShowGetUpsell(boolean showGetUpsell) {
    waitForLoad();
    this.showGetUpsell = showGetUpsell;
    return this;
  }

  /**
   * When fromCode yields null for the stored code, the result falls back to HIGH_QUALITY, the same
   * default used when the key is missing.
   */
  public VideoQuality getVideoQuality() {
    waitForLoad();
    VideoQuality quality = VideoQuality.fromCode(videoQuality);
    return quality == null ? VideoQuality.HIGH_QUALITY : quality;
  }

  /**
   * The watermark and trailer switch, despite the name.
   */
  public boolean isUseHardwareEncoding() {
    waitForLoad();
    return useHardwareEncoding;
  }

  public Prefs setUseHardwareEncoding(boolean useHardwareEncoding) {
    waitForLoad();
    this.useHardwareEncoding = useHardwareEncoding;
    return this;
  }

  public boolean getUseHevc() {
    waitForLoad();
    return useHevc;
  }

  public Prefs setUseHevc(boolean useHevc) {
    waitForLoad();
    this.useHevc = useHevc;
    return this;
  }

  public boolean isUseDirectMediaPlayer() {
    waitForLoad();
    return useDirectMediaPlayer;
  }

  public Prefs setUseDirectMediaPlayer(boolean useDirectMediaPlayer) {
    waitForLoad();
    this.useDirectMediaPlayer = useDirectMediaPlayer;
    return this;
  }

  public boolean isWhatsNewShown() {
    waitForLoad();
    return whatsNewShown;
  }

  public Prefs markWhatsNewShown() {
    waitForLoad();
    whatsNewShown = true;
    return this;
  }

  public boolean isUpgradePromptShown() {
    waitForLoad();
    return upgradePromptShown;
  }

  public Prefs setUpgradePromptShown(boolean upgradePromptShown) {
    waitForLoad();
    this.upgradePromptShown = upgradePromptShown;
    return this;
  }

  public boolean canShowMovieAds() {
    waitForLoad();
    return showMovieAds;
  }

  public Prefs setShowMoviePlayAds(boolean showMovieAds) {
    waitForLoad();
    this.showMovieAds = showMovieAds;
    return this;
  }

  public boolean canShowFullscreenAdsToPay() {
    waitForLoad();
    return fullscreenAdsToPay;
  }

  public Prefs setFullscreenAdsToPay(boolean fullscreenAdsToPay) {
    waitForLoad();
    this.fullscreenAdsToPay = fullscreenAdsToPay;
    return this;
  }

  public boolean canShowFullscreenEarlyAds() {
    waitForLoad();
    return fullscreenEarlyAds;
  }

  public Prefs setFullscreenEarlyAds(boolean fullscreenEarlyAds) {
    waitForLoad();
    this.fullscreenEarlyAds = fullscreenEarlyAds;
    return this;
  }

  /**
   * Read from remote config on every call, with no cached field, so no waitForLoad is needed. The
   * value follows whatever the provider returns for the key.
   */
  public int getMinSecondsBetweenFullScreenAds() {
    return RemoteConfigProviderFactory.getProvider().getInt("min_seconds_between_full_screen_ads");
  }

  public int getMinMoviePlaysBetweenFullScreenAds() {
    return RemoteConfigProviderFactory.getProvider().getInt("min_movie_plays_between_full_screen_ads");
  }

  public boolean hasPurchasedCredit() {
    waitForLoad();
    return creditPurchased;
  }

  public Prefs markCreditPurchased() {
    waitForLoad();
    creditPurchased = true;
    return this;
  }

  /**
   * No setter here changes it. It only reflects the stored "et" value, false when that key is
   * absent.
   */
  public boolean hasExtendedTrial() {
    waitForLoad();
    return extendedTrial;
  }
}
