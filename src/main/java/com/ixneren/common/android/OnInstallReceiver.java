package com.ixneren.common.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer broadcast and sends its "referrer" extra to analytics.
 */
public class OnInstallReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    AnalyticsFactory.getAnalytics().trackReferrer(context, intent.getStringExtra("referrer"));
  }
}
