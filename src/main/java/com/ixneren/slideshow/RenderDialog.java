package com.ixneren.slideshow;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.ixneren.slideshow.lib.R;

/**
 * Shows the progress of rendering the slideshow to a video; once the video is ready the share
 * task puts the share targets (R.id.t1) where the progress (R.id.s1) was.
 */
class RenderDialog extends Dialog {

  RenderDialog(Context context) {
    super(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.render_dialog);
  }

  void setProgress(int percent) {
    ((ProgressBar) findViewById(R.id.render_progress)).setProgress(percent);
  }

  /**
   * How far below its place the share area starts when it slides in: the height of the progress
   * view it replaces.
   */
  int getShareAreaOffset() {
    return findViewById(R.id.s1).getHeight();
  }
}
