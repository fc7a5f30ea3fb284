/*
 * Shows a non-cancelable bottom sheet whose footer is a ShareActionChooserGrid for sending the
 * given photo or video URIs. create() builds the share intent, promotes a fixed list of package
 * prefixes (plus one more for video) to the front of the grid, and wires the grid's listener. That
 * listener logs each choice through two analytics providers before acting. Picking an app points
 * the shared intent at that activity, starts it and dismisses the dialog; a custom action calls
 * its own listener with the dialog and the URIs.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixneren.common.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends BottomSheetDialog {
    public enum MediaType {
        PHOTO,
        VIDEO
    }

    public interface CustomActionListener {
        public void onCustomAction(ShareDialog dialog, List<Uri> uris);
    }

    /**
     * Pairs a name used in analytics, which falls back to "custom", with the listener run when the
     * action is picked.
     */
    public static class CustomAction {
        private String name;
        private CustomActionListener listener;
    }

    private ShareDialog(Builder builder) {
        super(builder);
    }

    /**
     * Returns null for an empty URI list, so callers must check before showing. mediaType must be
     * non-null because its name() is logged on every choice.
     */
    public static ShareDialog create(final Activity activity,
            final CustomAction[] customActions,
            final ArrayList<Uri> uris,
            String title,
            String text,
            final MediaType mediaType) {

        if (uris.isEmpty()) {
            return null;
        }

        BottomSheetDialog.Builder builder = new BottomSheetDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(title);

        List<String> intentsList = ArrayUtil.toList("com.whatsapp",
                "com.google.android.apps.babel",
                "com.google.android.gm",
                "com.facebook",
                "com.instagram.android");

        final Intent intent;
        if (mediaType == MediaType.VIDEO) {
            // Video shares also promote this package; it is appended after the common ones, so it
            // sorts last among them.
            intentsList.add("com.google.android.youtube");
            intent = AndroidUtil.createShareVideosIntent(activity, uris, text);
        } else {
            intent = AndroidUtil.createShareImagesIntent(activity, uris, text);
        }

        ShareActionChooserGrid chooser = new ShareActionChooserGrid(activity, intent);
        chooser.setPackageFilters(intentsList.toArray(new String[intentsList.size()]));

        if (customActions != null && customActions.length > 0) {
            CustomAction firstAction = customActions[0];
            throw null;
        }

        builder.setFooterView(chooser.create());

        final ShareDialog dialog = new ShareDialog(builder);
        chooser.setOnShareActionClickListener(new ShareActionChooserGrid.OnShareActionClickListener() {

            @Override
            public void onShareTargetClick(String packageName, String name) {
                // The same intent object is reused, so setting the class name makes it explicit
                // for the chosen activity.
                intent.setClassName(packageName, name);

                AnalyticsFactory.getAnalytics().trackUserEventWithParams("shareUsing", packageName);

                KpiAnalyticsFactory.getProvider().logShare(packageName, mediaType.name());

                activity.startActivity(intent);
                dialog.dismiss();

            }

            @Override
            public void onCustomActionClick(int index) {
                // index comes from the grid's custom-view position, so it must line up with the
                // order of customActions.
                CustomAction action = customActions[index];

                String itemName = action.name != null ? action.name : "custom";

                AnalyticsFactory.getAnalytics().trackUserEventWithParams("shareUsing", itemName);
                KpiAnalyticsFactory.getProvider().logShare(itemName, mediaType.name());

                action.listener.onCustomAction(dialog, uris);
            }
        });

        return dialog;
    }
}
