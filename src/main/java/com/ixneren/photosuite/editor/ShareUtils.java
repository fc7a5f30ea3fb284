/*
 * Sharing helpers: one finds the first installed app among the given package names, and one
 * supplies a default Gmail attachment size setting.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixneren.common.android.IxnerenAppInfo;

public class ShareUtils {

  private static final String[] EXCLUDED_FILE_EXPLORER_PACKAGES = new String[]{
   IxnerenAppInfo.FACE_CHANGER.getPackageName()};

  /**
   * Returns on the first name the package manager knows and skips missing ones; returns null when
   * none is installed or the array is empty.
   */
  public static ApplicationInfo getFirstInstalledApplicationInfo(Context context, String[] packageNames) {
    PackageManager pm = context.getPackageManager();

    for (String packageName : packageNames) {
      try {
        return pm.getApplicationInfo(packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
        //do nothing
      }
    }
    return null;
  }

  /**
   * A config key paired with its default value in megabytes.
   */
  public static String[] getGmailAttachmentSizeConfig() {
    return new String[]{"gmailMaxAttachmentSizeMB", "20"};
  }
}
