package com.ixneren.slideshow;

import android.content.Context;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.billing.IapKeysProviderFactory;
import com.ixneren.common.android.media.MediaPlayerImplementationFactory;
import com.ixneren.common.android.video.VideoAttributesCache;
import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.exoplayer.lib.ExoMediaPlayerImplementation;
import com.ixneren.slideshow.paywall.PayWall;
import com.ixneren.slideshow.users.UsersDatabase;

/**
 * Initialization class for the Slideshow library.
 */
public class SlideshowLib {

  private static final String TAG = "SlideshowLib";

  private static Context appContext;

  /**
   * Returns the application context or null, if the slideshow lib was not yet initialized.
   * @return the application context
   */
  public static Context getAppContext() {
    return appContext;
  }

  /**
   * Alternating key and value strings. The array length must stay even, with each value right
   * after its key.
   */
  public static String[] getDefaultConfigs() {
    return new String[] {
       "showSendMuxReportButton", "false",
        "post_share_wall_enabled","false",
        "native_ad_in_doc_list", "true",
        "enable_banner_refresh_on_fragment_change", "true",
        "disable_media_codec", "false",

        "min_movie_plays_between_full_screen_ads", "2",
        "min_seconds_between_full_screen_ads", "120",
        "min_slideshows_for_showing_interstitials", "1",
        "smTermsUrl", "https://docs.example/terms.html",
        "smUpSampPcnt", "0",
        "smUpSampPcntPay", "0",
        "smUpSampPcntBct", "gs://YOUR_FIREBASE_BUCKET/",
        "smUpSampPcntPayBct","gs://YOUR_FIREBASE_PAY_BUCKET/",
        "sm_enable_gif_stickers", "true",
        "smShowPricingInfo2", "false",
        "smErviec","false",
        "smErvddipc","18520",
        "customImagesDescriptorFileNames", "custom_slides:custom_slides2"
    };
  }

  /**
   * Initializes the necessary services the lib uses, without a paywall listener.
   *
   * @param appContext  the application context. The lib keeps this context.
   */
  public static void initialize(final Context appContext) {
    // Passes a null listener, so no paywall events are reported.
    initializeWithListener(appContext, null);
  }

  /**
   * Initializes the necessary services the lib uses.
   *
   * @param appContext  the application context. The lib keeps this context.
   * @param listener  the listener that would be notified about paywall events
   */
  public static void initializeWithListener(final Context appContext, final PayWall.PayWallListener listener) {
    // Stores the application context rather than the caller's, so a passed-in activity is not
    // retained.
    SlideshowLib.appContext = appContext.getApplicationContext();

    VideoSupportVerifier.init(getAppContext());

    // The video attributes cache loads on a background thread. It may not be ready when this
    // method returns.
    AndroidUtil.runInBackground(new Runnable() {
      @Override
      public void run() {
        long t0 = System.currentTimeMillis();
        VideoAttributesCache.init(appContext, Files.getRootFile(appContext, "video_metadata_cache_3.txt"));
        long t1 = System.currentTimeMillis();
        String message = "Finished loading video attributes info. Took " + (t1-t0) + " ms.";
      }
    });
    // Paywall, purchase keys and the users database are set up only when the paywall is enabled.
    // The key provider instance is created before PayWall initializes.
    if (PayWall.isEnabled()) {
      IapKeysProviderFactory.getInstance();
      PayWall.getInstance().initialize(appContext, listener);
      UsersDatabase.initialize(appContext);

    }
    PreInstalledSoundEffect.copySoundEffectFiles(appContext);

    // Media playback from here on uses the ExoPlayer implementation.
    MediaPlayerImplementationFactory.setBuilder(ExoMediaPlayerImplementation.factory);
  }
}
