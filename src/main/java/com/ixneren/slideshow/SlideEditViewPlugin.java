/*
 * Base class for add-ons that draw and take touches on a SlideEditView. It keeps the view,
 * forwards context and image-rect queries to it, and lets subclasses request a redraw either
 * directly with invalidate or posted with postInvalidate. Subclasses supply their active state,
 * deactivation and drawing; touches are declined by default.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

public abstract class SlideEditViewPlugin {
  protected SlideEditView view;
  
  SlideEditViewPlugin(SlideEditView view) {
    this.view = view;
  }

  Context getContext() {
    return view.getContext();
  }
  
  int getImageHeight() {
    return getImageRect().height();
  }
  
  Rect getImageRect() {
    return view.getImageRect();
  }
  
  int getImageWidth() {
    return getImageRect().width();
  }
  abstract boolean isActive();
  protected abstract void onDeactivate();
  protected abstract void onDraw(Canvas c);
  protected boolean onTouchEvent(MotionEvent ev) {
    return false;
  }

  void invalidateView() {
    view.invalidate();
  }
  
  void postInvalidateView() {
    view.postInvalidate();
  }
}
