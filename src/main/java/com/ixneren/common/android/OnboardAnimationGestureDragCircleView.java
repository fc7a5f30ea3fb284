/*
 * Runs its parent's looping drag animation unchanged and only switches the paper shape it draws to
 * a circle.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.util.AttributeSet;

public class OnboardAnimationGestureDragCircleView extends OnboardAnimationGestureDragView {

  public OnboardAnimationGestureDragCircleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initStrokePaint(context);
  }

  private void initStrokePaint(Context context) {
    setPaperShape(PaperShape.CIRCLE);
  }
}
