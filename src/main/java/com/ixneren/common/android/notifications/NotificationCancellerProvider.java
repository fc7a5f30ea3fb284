/*
 * Holds one process-wide NotificationCanceller. setInstance must run before getInstance, which
 * checks this through Log.mustBeTrueWithMessage before returning it.
 */
package com.ixneren.common.android.notifications;

import com.ixneren.common.android.Log;

public class NotificationCancellerProvider {

  private static NotificationCanceller instance;

  public static NotificationCanceller getInstance() {
    Log.mustBeTrueWithMessage(instance != null, "Must call setInstance before getInstance");
    return instance;
  }

  public static void setInstance(NotificationCanceller instance) {
    NotificationCancellerProvider.instance = instance;
  }

}
