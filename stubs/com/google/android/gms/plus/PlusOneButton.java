// Stands in for Google+'s PlusOneButton (Google+ was shut down): an empty view that never clicks.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {
  public PlusOneButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void initialize(String url, int activityRequestCode) {
  }

  public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
  }

  public interface OnPlusOneClickListener {
    void onPlusOneClick(Intent intent);
  }
}
