package com.ixneren.slideshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.KpiAnalyticsFactory;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.SaveButton;
import com.ixneren.common.android.ShareActionChooserGrid;
import com.ixneren.slideshow.lib.R;

import java.io.File;

/**
 * Handles clicks in the share chooser: launches the chosen app with the video, or saves it
 * to the gallery when the custom save action is clicked.
 */
class EditorFragment$30$1 implements ShareActionChooserGrid.OnShareActionClickListener {
    EditorFragment$30$1(final EditorFragment$30 outer, final boolean canView, final Intent viewIntent, final Intent shareIntent, final HandledExceptionLogger logger) {
        this.task = outer;
        this.canView = canView;
        this.viewIntent = viewIntent;
        this.shareIntent = shareIntent;
        this.logger = logger;

    }

    @Override
    public void onShareTargetClick(final String packageName, final String activityName) {
        // An explicit class name sends the share straight to the tapped app, with no second system
        // chooser.
        shareIntent.setClassName(packageName, activityName);
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("slideshowShareUsing", packageName);
        KpiAnalyticsFactory.getProvider().logShare(packageName, null);

        final Prefs prefs = Prefs.getInstance(task.context);

        // The upsell dialog is only for this package and only while the pref allows it; every
        // other path shares at once.
        if (packageName.equals("com.facebook.katana") && prefs.isShowFullScreenUpsell()) {
            try {
                final Activity activity = task.fragment.getActivity();

                // The dialog is shown only when the sound is restricted and the slideshow runs
                // over 30 * 1000 = 30000 ms.
                if (task.fragment.installedContent.getSoundById(task.fragment.editor.getSoundId()).isRestricted()
                        && (SlideshowRenderer.getTotalDurationMs(task.fragment.editor.getSlideshow()) > 30 * 1000)) {
                    final View v = View.inflate(activity, R.layout.x, null);
                    final CheckBox box = (CheckBox) v.findViewById(R.id.q);
                    box.setChecked(true);
                    box.setText(R.string.z0);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(task.fragment.getActivity());
                    builder.setView(v);
                    builder.setMessage(R.string.R0);

                    builder.setPositiveButton(android.R.string.ok, null);
                    final Dialog dialog = builder.create();
                    dialog.setOnDismissListener(new EditorFragment$30$1$1(this, prefs, box));

                    dialog.show();
                } else {
                    task.startShareActivity(shareIntent);
                }
            } catch (final Throwable e) {
                // Any failure while checking or building the dialog is logged, and the share still
                // goes ahead.
                logger.logException(e);
                task.startShareActivity(shareIntent);
            }
        } else if (packageName.equals("com.google.android.gm") && prefs.isShowGetUpsell()) {
            try {
                // The remote value is whole MB. A non-numeric string throws, lands in the catch,
                // and the share proceeds.
                final int mb = Integer.valueOf(RemoteConfigProviderFactory.getProvider().getString("gmailMaxAttachmentSizeMB"));
                final Activity activity = task.fragment.getActivity();
                // Integer division rounds down, so a 25.9 MB file counts as 25 and does not exceed
                // a limit of 25.
                final long videoFileSizeMb = new File(Files.getVideoPath(activity, task.fragment.documentId)).length() / 1024 / 1024;

                if (videoFileSizeMb > mb) {
                    final View v = View.inflate(activity, R.layout.x, null);
                    final CheckBox box = (CheckBox) v.findViewById(R.id.q);
                    box.setChecked(true);
                    box.setText(R.string.z0);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(task.fragment.getActivity());
                    builder.setView(v);
                    builder.setMessage(R.string.m1);

                    builder.setPositiveButton(android.R.string.ok, null);
                    final Dialog dialog = builder.create();
                    dialog.setOnDismissListener(new EditorFragment$30$1$2(this, prefs, box));

                    dialog.show();
                } else {
                    task.startShareActivity(shareIntent);
                }
            } catch (final Throwable e) {
                logger.logException(e);
                task.startShareActivity(shareIntent);
            }
        } else {
            task.startShareActivity(shareIntent);
        }
    }

    @Override
    public void onCustomActionClick(final int origIndex) {
        // Once saved, a tap opens the video when a viewer exists, instead of saving again.
        if (task.fragment.saveButton.getState() == SaveButton.State.SAVED) {
            if (canView) {
                task.fragment.startActivity(viewIntent);
            }
            task.fragment.dismissRenderDialog();
        } else {
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("slideshowShareUsing", "gallery");
            KpiAnalyticsFactory.getProvider().logShare("save", null);
            final MainActivity mainActivity = task.fragment.getMainActivity();
            // Without a MainActivity the tap is only tracked.
            if (mainActivity != null) {
                final boolean shouldShowPostShareDialog = mainActivity.showPostShareWall(R.string.i3);
                // When the post-share wall is shown, the button stays in its unsaved state and the
                // hint is unchanged.
                if (!shouldShowPostShareDialog) {
                    task.fragment.saveButton.setState(SaveButton.State.SAVED);
                    if (canView) {
                        task.fragment.hintText.setText(R.string.j3);
                    } else {
                        task.fragment.hintText.setText(R.string.m2);
                    }
                }
            }
        }
    }

    final EditorFragment$30 task;

    final boolean canView;

    final Intent viewIntent;

    final Intent shareIntent;

    final HandledExceptionLogger logger;
}
