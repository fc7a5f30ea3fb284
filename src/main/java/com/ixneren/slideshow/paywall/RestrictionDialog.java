package com.ixneren.slideshow.paywall;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.ixneren.common.Callbacks;
import com.ixneren.slideshow.PurchasePlanActivity;
import com.ixneren.slideshow.RewardedVideoActivity;
import com.ixneren.slideshow.lib.R;

/**
 * Stops a free user at a premium feature and offers the ways to unlock it: a plan, or a rewarded
 * video. Both are started for a result on the activity.
 */
public class RestrictionDialog {
  static final int REQUEST_CODE_UPGRADE = 1012;
  static final int REQUEST_CODE_REWARDED_VIDEO = 1013;

  /**
   * What the free plan can't have, with the message that says so.
   */
  public enum Restriction {
    REMOVE_WATERMARK_AND_TRAILER(R.string.paywall_restriction_watermark),
    UNLIMITED_NUMBER_OF_SLIDES(R.string.paywall_restriction_slides);

    private final int messageResId;

    Restriction(int messageResId) {
      this.messageResId = messageResId;
    }
  }

  /**
   * The callback, when not null, runs when the dialog is closed without choosing a way to unlock.
   */
  static void show(final Activity activity, Restriction restriction, final Callbacks.Callback<Void> callback) {
    final boolean[] unlocking = {false};
    new AlertDialog.Builder(activity)
        .setTitle(R.string.paywall_restriction_title)
        .setMessage(restriction.messageResId)
        .setPositiveButton(R.string.paywall_upgrade, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            unlocking[0] = true;
            activity.startActivityForResult(new Intent(activity, PurchasePlanActivity.class), REQUEST_CODE_UPGRADE);
          }
        })
        .setNeutralButton(R.string.paywall_watch_video, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            unlocking[0] = true;
            activity.startActivityForResult(new Intent(activity, RewardedVideoActivity.class), REQUEST_CODE_REWARDED_VIDEO);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            if (!unlocking[0] && callback != null) {
              callback.onResult(null);
            }
          }
        })
        .show();
  }
}
