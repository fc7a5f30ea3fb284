/*
 * Finishes the activity it was built with on any click of the view it is set on. The clicked view
 * itself is ignored.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.view.View;

/**
 * Closes the share screen without sharing.
 */
class DismissClickListener implements View.OnClickListener {
  private final Activity activity;

  DismissClickListener(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.finish();
  }
}
