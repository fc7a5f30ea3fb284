package com.ixneren.common.android;

/**
 * Names shared by the apps' analytics and install referrers.
 */
public class CommonAnalyticsConstants {

  /**
   * Where a link to another app was shown; the full name travels as utm_source.
   */
  public enum ReferrerSource {
    PHOTOSUITE_DRAWER("PhotosuiteDrawer"),
    PLUGIN_EDIT("PluginEdit"),
    EDIT_SOUND("EditSound"),
    QUIZ_SHARE("QuizShare"),
    DIFF_GAME_SHARE("DiffGameShare"),
    OFFER_WALL("IxnerenAds_OfferWall"),
    FULL_SCREEN_OFFER("IxnerenAds_FullScreenOffer"),
    POST_SHARE_WALL_CARD("IxnerenAds_PostShareWallCard"),
    DOC_LIST("IxnerenAds_DocList");

    private final String fullName;

    ReferrerSource(String fullName) {
      this.fullName = fullName;
    }

    public String getFullName() {
      return fullName;
    }

    /**
     * Sources of the house ads, whose installs count as ad conversions.
     */
    public boolean isIxnerenAds() {
      return fullName.startsWith("IxnerenAds");
    }

    /**
     * Null for an unknown name.
     */
    public static ReferrerSource fromFullName(String fullName) {
      for (ReferrerSource source : values()) {
        if (source.fullName.equals(fullName)) {
          return source;
        }
      }
      return null;
    }
  }
}
