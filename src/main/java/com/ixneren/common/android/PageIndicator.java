/*
 * Draws a horizontal row of ring dots, one per page, centred within the padding, with the active
 * page's dot filled in. setNumberOfPages creates fresh entries with none active. setActivePage
 * stamps each changed page with the current time. onDraw grows or shrinks the fill over 250 ms
 * from that stamp and invalidates until the fade ends. onSizeChanged sets the dot size and centre.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.common.math.Range2F;

/**
 * Horizontal page indicator.
 */
public class PageIndicator extends View {

  /**
   * activeChangeTime is 0 while no fade is running for this page.
   */
  static class Page {
    boolean active;
    long activeChangeTime;
  }

  private Page[] pages = new Page[0];
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int dotRadius;
  private int dotSpacing;
  private float ringWidth;
  private boolean showIfOnlyOnePage = true;
  private int activeColor = 0xFFFFFFFF;
  private int inactiveColor = 0xFFEEEEEE;
  private int centerY;
  private int centerX;

  public PageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);

    initDimensions(context);
  }

  private void initDimensions(Context context){
    ringWidth = UnitsHelper.dpToPx(context, 1.5f);
  }

  /**
   * Returns -1 when no page is active, as after setNumberOfPages.
   */
  public int getActivePage(){
    for (int i = 0; i < pages.length; i++) {
      if (pages[i].active){
        return i;
      }
    }
    return -1;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (pages.length == 0){
      return;
    }

    if (pages.length == 1 && !showIfOnlyOnePage){
      return;
    }

    // e.g. 3 pages, radius 10 and spacing 6 give 60 + 12 = 72, so drawing starts at centerX - 36.
    int totalWidth = pages.length * dotRadius * 2 + (pages.length - 1) * dotSpacing;

    int x = centerX - totalWidth / 2;

    long now = System.currentTimeMillis();

    for (Page page: pages){
      int cx = x + dotRadius;

      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(ringWidth);
      paint.setColor(inactiveColor);
      canvas.drawCircle(cx, centerY, dotRadius, paint);

      float radius = page.active ? dotRadius : 0f;

      if (page.activeChangeTime > 0) {
        int dt = (int) (now - page.activeChangeTime);

        int fadeDuration = 250;

        // During a fade the radius is interpolated, e.g. dt 125 on a page becoming active gives 5
        // of 10. invalidate keeps frames coming until the fade is over.
        if (dt < fadeDuration){
          radius = page.active ? Range2F.remap(0, fadeDuration, dt, 0, dotRadius) :
                  Range2F.remap(0, fadeDuration, dt, dotRadius, 0);

          invalidate();
        } else {
          // Clearing the stamp ends the fade, so later frames use the plain active or inactive
          // radius.
          page.activeChangeTime = 0;
        }
      }



      if (radius > 0f) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);

        paint.setColor(activeColor);
        canvas.drawCircle(cx, centerY, radius, paint);

      }

      x += dotRadius * 2 + dotSpacing;
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    int l = getPaddingLeft();
    int t = getPaddingTop();
    int r = getPaddingRight();
    int b = getPaddingBottom();

    int availableHeight = h - t - b;
    // The height is at least 6 px, which keeps the radius from going far negative in tiny views.
    availableHeight = Math.max(6, availableHeight);

    float ringOffset = ringWidth * 2;

    // Integer result: height 31 with a 3 px ring gives ringOffset 6, radius (31 - 6) / 2 = 12 and
    // spacing (int) 7.2 = 7.
    dotRadius = (int)(availableHeight - ringOffset) / 2;
    dotSpacing = (int)(dotRadius * 0.6f);

    centerY = t + availableHeight / 2;
    centerX = l + (w - l - r) / 2;
  }

  public void setActivePage(int page) {
    // -1 clears the selection; other out-of-range values are ignored.
    if (page < -1 || page >= pages.length){
      return;
    }
    // Selecting the page that is already active does nothing, so its fade does not restart.
    if (page >= 0 && pages[page].active){
      return;
    }

    // Deactivated pages get a timestamp so their fill shrinks instead of vanishing.
    for (Page page2 : pages) {
      if (page2.active){
        page2.active = false;
        page2.activeChangeTime = System.currentTimeMillis();
      }
    }

    if (page >= 0) {
      pages[page].active = true;
      pages[page].activeChangeTime = System.currentTimeMillis();
    }

    invalidate();
  }

  public void setNumberOfPages(int numberOfPages) {
    // Replaces all page state, so any previous selection and fades are lost.
    this.pages = new Page[numberOfPages];
    for (int i = 0; i < numberOfPages; i++) {
      pages[i] = new Page();
    }
    invalidate();
  }


  public void setShowIfOnlyOnePage(boolean showIfOnlyOnePage) {
    this.showIfOnlyOnePage = showIfOnlyOnePage;
    invalidate();
  }
}
