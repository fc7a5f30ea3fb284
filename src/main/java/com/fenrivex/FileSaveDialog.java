/*
 * Shows a dialog whose text field is prefilled with a name. OK hands the entered text to the
 * caller through the supplied Message, and cancel just closes the dialog.
 */
package com.fenrivex;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixneren.common.android.soundpicker.R;

public class FileSaveDialog
  extends Dialog
{
  private EditText editText;
  private View.OnClickListener cancelListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      FileSaveDialog.this.dismiss();
    }
  };
  private View.OnClickListener okListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      // Blank or whitespace-only input is ignored and the dialog stays open, so the Message is
      // sent at most once, followed by dismissal.
      if (FileSaveDialog.this.editText.getText().toString().trim().length() == 0) {
        return;
      }
      // The raw editable text is sent, not the trimmed string, so the receiver sees any
      // surrounding spaces.
      message.obj = FileSaveDialog.this.editText.getText();
      message.sendToTarget();
      FileSaveDialog.this.dismiss();
    }
  };
  private Message message;
  
  public FileSaveDialog(Context context, Resources resources, String name, Message message)
  {
    super(context);
    setContentView(R.layout.soundpicker_d);
    setTitle(resources.getString(R.string.soundpicker_m));
    editText = ((EditText)findViewById(R.id.h));
    editText.setText(name);
    ((Button)findViewById(R.id.E)).setOnClickListener(okListener);
    ((Button)findViewById(R.id.b)).setOnClickListener(cancelListener);
    this.message = message;
  }
}
