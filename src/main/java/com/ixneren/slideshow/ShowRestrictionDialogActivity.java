/*
 * A transparent-purpose activity that shows the unlimited-slides restriction dialog at once. It
 * finishes when the dialog's callback fires or when any activity it launched returns. In both
 * cases the result comes from the shouldShowAds pref, not from the dialog or the child result.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.common.Callbacks;
import com.ixneren.slideshow.paywall.PayWall;
import com.ixneren.slideshow.paywall.RestrictionDialog;

/**
 * Activity that shows a restriction dialog.
 * 
 * Finishes with either RESULT_OK or RESULT_CANCELED.
 */
public class ShowRestrictionDialogActivity extends AppCompatActivity {
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The child's request and result codes are ignored. Only the current pref decides the result.
    super.onActivityResult(requestCode, resultCode, data);
    finishWithResult();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PayWall.getInstance().showRestrictionDialogWithCallback(this, RestrictionDialog.Restriction.UNLIMITED_NUMBER_OF_SLIDES, new Callbacks.Callback<Void>() {
      @Override
      public void onResult(Void result) {
        finishWithResult();
      }
    });
  }

  private void finishWithResult() {
    // RESULT_OK once paid (shouldShowAds, like hasRun, is true then), RESULT_CANCELED otherwise.
    boolean shouldShowAds = Prefs.getInstance(this).shouldShowAds();
    if (shouldShowAds) {
      setResult(Activity.RESULT_OK);
    } else {
      setResult(Activity.RESULT_CANCELED);
    }
    finish();
  }
}
