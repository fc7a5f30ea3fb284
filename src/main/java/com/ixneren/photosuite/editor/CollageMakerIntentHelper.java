/*
 * Opens the collage maker for editing through an implicit EDIT intent with an image MIME type, so
 * its result comes back to the calling activity under requestCode. When nothing resolves the
 * intent, it sends the user to the store listing for the collage maker package. If that package is
 * installed but does not answer the intent, a hint toast is shown first.
 */
package com.ixneren.photosuite.editor;

import android.app.Activity;
import android.content.Intent;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.photosuite.lib.R;

public class CollageMakerIntentHelper {

    private static final String COLLAGE_MAKER_PACKAGE = IxnerenAppInfo.COLLAGE_MAKER.getPackageName();

    private static Intent createEditIntent(){

        Intent intent = new Intent("com.ixneren.collagemaker.EDIT");
        intent.setType("image/*");

        return intent;
    }

    public static void startCollageEdit(Activity activity, int requestCode) {

        Intent intent = createEditIntent();

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            String appPackage = COLLAGE_MAKER_PACKAGE;
            boolean appInstalled = AndroidUtil.isPackageInstalled(activity, appPackage);
            if (appInstalled) {
                AndroidUtil.showToast(activity, R.string.open_with_collage_maker);
            }
            AndroidUtil.openAppInStore(activity, CommonAnalyticsConstants.ReferrerSource.PLUGIN_EDIT, appPackage);
        }
    }
}
