/*
 * Shows a confirm-or-cancel alert. Confirming opens the pack download screen, filtered by tag
 * arrays taken from the fragment arguments, and shown, confirmed and rejected outcomes all go to
 * analytics. setArguments fills the tag arrays before the dialog is built. The positive button
 * sets confirmed before it dismisses, so onDismiss can tell a confirmation from any other way of
 * closing.
 */
package com.ixneren.content.packs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.contentpacks.lib.R;

public class UnlockedPackDialog extends DialogFragment {
    private String[] includeTags;
    private String[] excludeTags;
    /**
     * Only the positive button sets this flag, and only onDismiss reads it.
     */
    private boolean confirmed =false;

    /**
     * A null array leaves that filter off the intent, so the activity gets no tags of that kind.
     */
    private void startDownload() {
        DownloadPacksCardsActivity.IntentBuilder intent = new DownloadPacksCardsActivity.IntentBuilder(getActivity());
        if (includeTags != null) {
            intent.withTags(includeTags);
        }
        if (excludeTags != null) {
            intent.withExcludedTags(excludeTags);
        }

        startActivity(intent.build());
        // Dismissing here runs onDismiss, which now sees confirmed as true and skips the rejection
        // event.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setNegativeButton(R.string.contentpacks_g, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });

        builder.setPositiveButton(R.string.contentpacks_l, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Must be set before startDownload, because startDownload dismisses and onDismiss
                // checks this flag.
                confirmed = true;
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("unlockedPackDialog", "dialogConfirmed");
                startDownload();
            }
        });

        builder.setTitle(R.string.contentpacks_n);
        builder.setMessage(R.string.contentpacks_m);
        AlertDialog dialog = builder.create();
        // This is logged each time the fragment builds its dialog.
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("unlockedPackDialog", "dialogShown");
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closing by the negative button, back or an outside touch all count as a rejection here.
        if (!confirmed) {
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("unlockedPackDialog", "dialogRejected");
        }
        super.onDismiss(dialog);
    }

    @Override
    public void setArguments(Bundle args) {
        // Null arguments are ignored, so both tag arrays and the fragment's arguments keep their
        // previous values.
        if (args != null) {
            super.setArguments(args);
            includeTags = args.getStringArray("et");
            excludeTags = args.getStringArray("it");
        }
    }
}
