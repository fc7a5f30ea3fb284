/*
 * Runs one runtime-permission request at a time for an activity and routes the outcome to the
 * caller's callback. requestPermission answers at once if the permission is already held;
 * otherwise it stores the code and callback, may show a rationale dialog, and asks the system. The
 * activity forwards its result here, which is matched against the stored code and delivered once.
 */
package com.ixneren.slideshow;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixneren.slideshow.lib.R;

/**
 * Asks for a runtime permission by request code (116 is audio recording, 117 reading the photos
 * and videos), explains it first when the system says so, and reports the outcome; the activity
 * hands its onRequestPermissionsResult on to this.
 */
public class PermissionRequestHelper {

  /**
   * onShowRationale fires just before the explanation dialog opens; onGranted can run
   * synchronously inside requestPermission.
   */
  public interface PermissionRequestCallback {
    void onShowRationale();

    void onGranted();

    void onDenied();
  }

  private final Activity activity;
  /**
   * These hold the one outstanding request; a second requestPermission before the result arrives
   * overwrites them, and the first callback is never called.
   */
  private int pendingRequestCode;
  private PermissionRequestCallback pendingCallback;

  PermissionRequestHelper(Activity activity) {
    this.activity = activity;
  }

  public void requestPermission(final int requestCode, final PermissionRequestCallback callback) {
    // Any code other than 117 maps to RECORD_AUDIO.
    final String permission = requestCode == 117
        ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.RECORD_AUDIO;
    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
      callback.onGranted();
      return;
    }

    pendingRequestCode = requestCode;
    pendingCallback = callback;
    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
      callback.onShowRationale();
      new AlertDialog.Builder(activity)
          .setMessage(requestCode == 117
              ? R.string.storage_permission_rationale : R.string.record_audio_permission_rationale)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
          })
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Cleared so a later result with the same code is not delivered to this callback.
              pendingCallback = null;
              callback.onDenied();
            }
          })
          .show();
    } else {
      ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
  }

  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (pendingCallback == null || requestCode != pendingRequestCode) {
      return;
    }

    PermissionRequestCallback callback = pendingCallback;
    // Cleared before the callback runs, so the callback can start a new request without it being
    // wiped. An empty grantResults array counts as denied.
    pendingCallback = null;
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      callback.onGranted();
    } else {
      callback.onDenied();
    }
  }
}
