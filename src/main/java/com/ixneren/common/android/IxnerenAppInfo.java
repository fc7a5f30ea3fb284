package com.ixneren.common.android;

import android.content.Context;

/**
 * The apps of the suite, with their package names and the short names that promo lists use.
 */
public enum IxnerenAppInfo {
  COLLAGE_MAKER("pcm", "com.ixneren.collagemaker"),
  SLIDESHOW_MAKER("sm", "com.ixneren.slideshow"),
  FACE_CHANGER("fc", "com.ixneren.facechanger"),
  FACE_CHANGER2("fc2", "com.ixneren.facechanger2"),
  FACE_EDITOR("fe", "com.ixneren.faceeditor"),
  VIDEO_COLLAGE_MAKER("vcm", "com.ixneren.videocollage"),
  PHOTOBOOTH("pb", "com.ixneren.photobooth"),
  TALKING_FRIENDS("tf", "com.ixneren.talkingfriends"),
  // A partner's collage maker that the photoshoot rules name; its package is not known here.
  XAPPS_COLLAGE_MAKER("xcm", ""),
  UNKNOWN("", "");

  private final String shortName;
  private final String packageName;

  IxnerenAppInfo(String shortName, String packageName) {
    this.shortName = shortName;
    this.packageName = packageName;
  }

  public String getPackageName() {
    return packageName;
  }

  /**
   * UNKNOWN for a name that is no app of the suite.
   */
  public static IxnerenAppInfo valueOfShortName(String shortName) {
    for (IxnerenAppInfo app : values()) {
      if (app != UNKNOWN && app.shortName.equals(shortName)) {
        return app;
      }
    }
    return UNKNOWN;
  }

  public static IxnerenAppInfo getCurrentApp(Context context) {
    String packageName = AndroidUtil.getPackageName(context);
    for (IxnerenAppInfo app : values()) {
      if (app != UNKNOWN && app.packageName.equals(packageName)) {
        return app;
      }
    }
    return UNKNOWN;
  }

  public static boolean isInstalled(Context context, IxnerenAppInfo app) {
    return app != UNKNOWN && AndroidUtil.isPackageInstalled(context, app.packageName);
  }
}
