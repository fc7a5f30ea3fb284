package com.ixneren.common.android;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixneren.common.Callbacks;

/**
 * A dialog that asks for one line of text. OK hands the text to the callback; cancel hands
 * nothing.
 */
public class InputDialog {

  public static AlertDialog show(Context context, String title, Callbacks.Callback<String> callback) {
    return show(context, title, callback, InputType.TYPE_CLASS_TEXT);
  }

  /**
   * @param inputType the EditText's input type (android.text.InputType)
   */
  public static AlertDialog show(Context context, String title, final Callbacks.Callback<String> callback, int inputType) {
    final EditText input = new EditText(context);
    input.setInputType(inputType);
    input.setSingleLine(true);
    return new AlertDialog.Builder(context)
        .setTitle(title)
        .setView(input)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            callback.onResult(input.getText().toString());
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }
}
