/*
 * Shows a rate-the-app dialog. Rate opens this app's store page through AndroidUtil, using the
 * package name, and then runs the optional onDone callback. Later cancels the dialog and leaves
 * onDone unrun.
 */
package com.ixneren.common.android.gallerygrid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixneren.android.common.lib.R;
import com.ixneren.common.android.AndroidUtil;

public class GalleryRateAppDialogFragment extends DialogFragment {
    /**
     * When this is null, Rate does nothing after opening the store.
     */
    private Runnable onDone;

    public void setOnDone(Runnable onDone) {
        this.onDone = onDone;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setView(inflater.inflate(R.layout.dialog_gallery_rate_app, null))
                .setPositiveButton(R.string.rate_app_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AndroidUtil.openAppInStore(getActivity(), null, AndroidUtil.getPackageName(getActivity()));
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                })
                .setNegativeButton(R.string.rate_app_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().cancel();
                    }
                });

        return builder.create();
    }
}
