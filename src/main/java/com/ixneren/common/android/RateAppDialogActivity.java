package com.ixneren.common.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixneren.android.common.lib.R;

public class RateAppDialogActivity extends Activity {

  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.rate_app_dialog);
    ((Button) findViewById(R.id.button_never)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        RateNagger.disableRateDialog(RateAppDialogActivity.this);
        finish();
      }
    });
    ((Button) findViewById(R.id.button_later)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    ((Button) findViewById(R.id.button_rate)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (AndroidUtil.getMarketName(RateAppDialogActivity.this).contains("SMSNG")) {
          Intent intent = new Intent();
          // The URI ends with this app's package name from AndroidUtil.
          intent.setData(Uri.parse("samsungapps://ProductDetail/" + AndroidUtil.getPackageName(RateAppDialogActivity.this)));
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          finish();

        } else {
          try {
            // When no activity can handle the market URI, the exception is caught and the dialog
            // still finishes.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + AndroidUtil
                            .getPackageName(RateAppDialogActivity.this))));
          } catch (ActivityNotFoundException e) {
            // No store application is installed; the dialog still closes.
          }
          finish();
        }
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs each time the dialog becomes visible, so every showing counts as a prompt.
    RateNagger.recordPrompt(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
