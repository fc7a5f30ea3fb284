package com.ixneren.common.android;

import android.content.Intent;

/**
 * Sends the share intent to the tapped target and ends the share screen with that intent as its
 * result.
 */
class ShareGridListener implements ShareActionChooserGrid.OnShareActionClickListener {
  private final IxnerenShareActivity activity;
  private final Intent shareIntent;

  ShareGridListener(IxnerenShareActivity activity, Intent shareIntent) {
    this.activity = activity;
    this.shareIntent = shareIntent;
  }

  @Override
  public void onShareTargetClick(String packageName, String name) {
    shareIntent.setClassName(packageName, name);
    activity.startActivity(shareIntent);
    activity.finishWithResult(shareIntent);
  }

  @Override
  public void onCustomActionClick(int index) {
    // the share screen adds no custom views
  }
}
