// Stands in for Google Mobile Ads' native MediaView.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {
  public MediaView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Shows nothing, unlike the SDK, which displays the content.
   */
  public void setMediaContent(MediaContent content) {
  }
}
