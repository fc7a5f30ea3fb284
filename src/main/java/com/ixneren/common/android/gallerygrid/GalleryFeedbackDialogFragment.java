/*
 * Shows a dialog with a text box for user feedback. Send is disabled when the dialog appears and
 * is enabled only while the box holds text. Pressing Send hands the message to
 * AndroidUtil.sendEmail, with the installation id and app version placed before it, and then runs
 * the optional onDone callback. Cancel closes the dialog without running onDone.
 */
package com.ixneren.common.android.gallerygrid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixneren.android.common.lib.R;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.InstallationId;

public class GalleryFeedbackDialogFragment extends DialogFragment {
    /**
     * Optional; when it is null, nothing runs after sending.
     */
    private Runnable onDone;

    public void setOnDone(Runnable onDone) {
        this.onDone = onDone;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent, since the dialog hosts the view through setView.
        View view = inflater.inflate(R.layout.dialog_gallery_feedback, null);
        final EditText editText = (EditText) view.findViewById(R.id.feedback_text);

        builder.setView(view);

        builder.setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The body reads "Support id: …", then "Version: …", then a blank line, then the
                // typed text; the subject is the app name plus " Feedback".
                AndroidUtil.sendEmail(getActivity(),
                        getString(R.string.app_name) + " Feedback",
                        "Support id: " + InstallationId.getInstallationId(getContext()) +
                        "\nVersion: " + AndroidUtil.getVersionName(getActivity())
                        + "\n\n"
                        + editText.getText(),
                        null,
                        "Send feedback...",
                        "feedback+" + AndroidUtil.getAppName(getContext()) + "@mail.example");

                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        builder.setNegativeButton(R.string.feedback_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getDialog().cancel();
            }
        });


        final AlertDialog dialog = builder.create();
        // The dialog's buttons are only available once it is shown, so the initial disable happens
        // here rather than after create(); the null check covers a missing button.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final AlertDialog d = (AlertDialog) dialog;
                Button btn = d.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.setEnabled(false);
                }
            }
        });


        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so clearing the box disables Send again.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() != 0);
            }
        });

        return dialog;
    }
}
