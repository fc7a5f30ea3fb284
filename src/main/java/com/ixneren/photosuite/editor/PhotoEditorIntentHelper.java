/*
 * Opens an image in a separate face editor app through a custom edit action. startFaceEditor
 * builds the intent and asks the package manager whether anything resolves it. If so, it launches
 * the intent for a result. Otherwise it shows a promo screen when the editor package is missing,
 * or shows an update toast and opens the store listing when the package is installed but does not
 * handle the action.
 */
package com.ixneren.photosuite.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.photosuite.drawer.FaceEditorPromoActivity;
import com.ixneren.photosuite.lib.R;

/**
 * Supports starting the face editor app
 */
public class PhotoEditorIntentHelper {
  private static final String faceEditorPackage = IxnerenAppInfo.FACE_EDITOR.getPackageName();


  private static Intent createEditIntent(String imagePath) {
    Intent intent = new Intent("com.ixneren.faceeditor.EDIT");
    // The image path becomes the URI path, with no scheme or authority.
    Uri data = new Uri.Builder().appendPath(imagePath).build();
    intent.setDataAndType(data, "image/*");
    return intent;
  }

  private static void openFaceEditorStore(Activity context, CommonAnalyticsConstants.ReferrerSource source) {
    AndroidUtil.openAppInStore(context, source, faceEditorPackage);
  }

  public static void startFaceEditor(Activity activity, int editImageRequestCode, String imagePath, CommonAnalyticsConstants.ReferrerSource source) {
    Intent editIntent = createEditIntent(imagePath);
    boolean canDoIntent = (editIntent.resolveActivity(activity.getPackageManager()) != null);

    if(canDoIntent) {
      activity.startActivityForResult(editIntent, editImageRequestCode);
    } else {

      boolean isInstalled = AndroidUtil.isPackageInstalled(activity, faceEditorPackage);
      if(!isInstalled) {
        Intent promoIntent = new Intent(activity, FaceEditorPromoActivity.class);
        activity.startActivity(promoIntent);
      } else {
        AndroidUtil.showToast(activity, R.string.face_editor_update_required);
        openFaceEditorStore(activity, source);
      }
    }
  }
}
