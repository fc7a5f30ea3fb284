package com.ixneren.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Rewarded video ads, over ironSource. The ironSource in this build (a stand-in) loads no video,
 * so no rewarded video is ever ready.
 */
public class AdManager {
  private static AdManager instance;

  /**
   * What a rewarded video reports.
   */
  public interface Listener {
    Context getContext();

    void onRewarded();

    void onDismissed();
  }

  /**
   * Null until MainActivity has called init.
   */
  public static AdManager getInstance() {
    return instance;
  }

  /**
   * Called by MainActivity; one manager serves the process.
   */
  public static void init(Activity activity) {
    if (instance == null) {
      instance = new AdManager();
    }
  }

  public boolean isRewardedVideoReady(Activity activity) {
    return false;
  }

  /**
   * With no video to show, the ad is dismissed at once, unrewarded.
   */
  public void showRewardedVideo(Activity activity, Listener listener, String placement) {
    listener.onDismissed();
  }
}
