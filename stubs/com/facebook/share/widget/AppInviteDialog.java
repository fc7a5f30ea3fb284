// Stands in for the Facebook SDK's AppInviteDialog: App Invites no longer exist, so it can never show.
package com.facebook.share.widget;

import android.app.Activity;
import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog {
  private AppInviteDialog() {
  }

  public static boolean canShow() {
    return false;
  }

  public static void show(Activity activity, AppInviteContent content) {
  }
}
