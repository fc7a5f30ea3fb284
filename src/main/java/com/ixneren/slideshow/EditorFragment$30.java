package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.MediaScanner;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.SaveButton;
import com.ixneren.common.android.ShareActionChooserGrid;
import com.ixneren.slideshow.lib.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Prepares the rendered video for sharing: scans it into the media store in the background,
 * then shows the share chooser in the render dialog on the UI thread.
 */
class EditorFragment$30 extends AsyncTask<Void, Void, Uri> {
    /**
     * The share is started for a result with request code 12, and the render dialog is always
     * dismissed after launching.
     */
    final void startShareActivity(final Intent intent) {
        fragment.startActivityForResult(intent, 12);
        fragment.dismissRenderDialog();
    }

    /**
     * An error set before onPostExecute shows an alert instead of the chooser; useAltMessage
     * selects the other alert text.
     */
    Throwable error;

    boolean useAltMessage;

    final Context context;

    EditorFragment$30(final EditorFragment outer, final Context context) {
        this.fragment = outer;
        this.context = context;
    }

    @Override
    protected Uri doInBackground(final Void... params) {
        Thread.currentThread().setName("startShareIntentTask");

        // With no context there is nothing to scan; onPostExecute also stops early in that case.
        if (context == null) {
            return null;
        }

        String fileToShare = null;
        Uri contentResolverUri = null;

        try {
            fileToShare = Files.getVideoPath(context, fragment.documentId);
        } catch (final IOException e) {
            final IllegalStateException notFound = new IllegalStateException("Gallery file not found for document [" + fragment.documentId + "]");
            HandledExceptionLoggerFactory.getLogger().logException(notFound);
            return null;
        }

        // Waits for the query thread only when no resolve infos exist yet, because the chooser
        // grid is given fragment.resolveInfos.
        if ((fragment.resolveInfos == null || fragment.resolveInfos.isEmpty()) && (fragment.queryThread != null)) {
            try {
                fragment.queryThread.join();
            } catch (final InterruptedException e) {
                // An interrupt is only logged, and the scan still runs.
                Log.logError(EditorFragment.TAG, "interrupted: ", e);
            }
        }

        // This is given a 5000 timeout. A null result falls back to the FileProvider URI in
        // onPostExecute.
        contentResolverUri = MediaScanner.scanMedia(context, fileToShare, 5000);

        return contentResolverUri;
    }

    @Override
    protected void onPostExecute(Uri contentResolverUri) {
        final HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
        // The activity may have finished during the background scan; then nothing is shown.
        if ((context == null) || AndroidUtil.isFinishingOrDestroyed(fragment.getActivity())) {
            return;
        }

        Uri fileContentResolverUri = null;
        try {
            // keep a FileProvider URI as a fallback for the media store URI
            fileContentResolverUri = FileProvider.getUriForFile(context, AndroidUtil.getPackageName(context) + ".provider", new File(Files.getVideoPath(context, fragment.documentId)));
        } catch (final Exception e) {
            logger.logException(e);
        }

        // The media store URI is preferred. The FileProvider URI is used only when the scan
        // returned none, and an error results only when both are missing.
        if (contentResolverUri == null) {
            logger.logMessage("Could not get Media content resolver URI for file.");
            if (fileContentResolverUri != null) {
                logger.logMessage("Using file contentResolverUri:" + fileContentResolverUri);
                contentResolverUri = fileContentResolverUri;
            } else {
                error = new IllegalStateException("Can't get share URI from media content, nor from file");
            }
        }

        if (error != null) {
            int msgId = R.string.J0;
            if (useAltMessage) {
                msgId = R.string.K0;
            }
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(msgId)
                    .setPositiveButton(android.R.string.ok, null).show();

            fragment.dismissRenderDialog();
            return;
        }

        // The chooser is built only while the render dialog is still showing; otherwise the URI is
        // dropped.
        if ((fragment.renderDialog != null) && (fragment.renderDialog.isShowing())) {
            final ArrayList<Uri> uris = new ArrayList<Uri>(1);
            uris.add(contentResolverUri);

            final String shareMessage = String.format(context.getString(R.string.q2),
                    context.getString(R.string.h));
            final Intent shareIntent = AndroidUtil.createShareVideosIntent(context, uris, shareMessage);

            // The view intent always uses the FileProvider URI, with a read grant so the viewing
            // app can open it.
            final Intent viewIntent = AndroidUtil.createViewIntent(fileContentResolverUri);

            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Verify the intent will resolve to at least one activity
            final boolean canView = !context.getPackageManager().queryIntentActivities(viewIntent, 0).isEmpty();

            final ShareActionChooserGrid fragmentViewWithGrid = new ShareActionChooserGrid(fragment.getActivity(), shareIntent);

            fragmentViewWithGrid.setPackageFilters(
                    "com.whatsapp",
                    "com.google.android.youtube",
                    "com.facebook",
                    "com.ss.android.ugc.trill", // tik tok
                    "com.instagram.android",
                    "com.google.android.gm" // gmail
            );

            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View saveActionView = inflater.inflate(R.layout.slideshow_b, null);
            fragment.hintText = (TextView) saveActionView.findViewById(R.id.y1);
            fragment.saveButton = (SaveButton) saveActionView.findViewById(R.id.x1);

            saveActionView.setClickable(false);
            // Each new chooser starts in SAVE; onCustomActionClick moves it to SAVED.
            fragment.saveButton.setState(SaveButton.State.SAVE);
            fragment.hintText.setText(context.getString(com.ixneren.photosuite.lib.R.string.D));

            fragmentViewWithGrid.addCustomView(saveActionView);
            fragmentViewWithGrid.setCustomResolveInfos(fragment.resolveInfos);
            final ViewGroup shareContainer = (ViewGroup) fragment.renderDialog.findViewById(R.id.t1);
            shareContainer.addView(fragmentViewWithGrid.create2());

            final Prefs prefs = Prefs.getInstance(fragment.getMainActivity());
            if (RemoteConfigProviderFactory.getProvider().getBoolean("smShowPricingInfo2")) {
                // Behind the remote flag, first-run users without ads are marked as having seen
                // the splash.
                if (prefs.isFirstRun() && !prefs.shouldShowAds()) {
                    prefs.setSplashSeen(true);
                    prefs.saveAsync();
                }
            }

            fragmentViewWithGrid.setOnShareActionClickListener(new EditorFragment$30$1(this, canView, viewIntent, shareIntent, logger));
            final View progressView = fragment.renderDialog.findViewById(R.id.s1);
            // The share area slides in only from the end of this animation, so it does not run
            // when progress is already hidden.
            if (progressView.getVisibility() == View.VISIBLE) {
                // Scales only the height, from 1 to 0, collapsing the progress view over 120 ms.
                final ScaleAnimation progressAnim = new ScaleAnimation(1, 1, 1, 0);
                progressAnim.setDuration(120);
                progressAnim.setAnimationListener(new EditorFragment$30$2(this, progressView, shareContainer));
                progressView.startAnimation(progressAnim);
            }
        }
    }

    final EditorFragment fragment;

}
