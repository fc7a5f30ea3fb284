/*
 * Dims the whole activity with a black overlay that leaves a circular hole over one chosen view,
 * then draws a wrapped text bubble and a curved white arrow pointing at that hole, plus an
 * optional hint view placed beneath them. highlightView must be called before show, because show
 * does nothing while no hole is set; it records the view's centre in screen coordinates, and the
 * overlay converts that centre to its own coordinates on its first draw. show attaches the overlay
 * and starts a 500 ms fade-and-zoom in, and only after that does a draw build the bubble and arrow
 * and position the hint. A touch then dismisses the tip, calling the click listener first when the
 * touch lands inside the hole, and dismissTip fades the overlay out over 150 ms before detaching
 * it.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixneren.android.common.lib.R;
import com.ixneren.common.android.TextHelper.HAlign;
import com.ixneren.common.android.TextHelper.VAlign;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;

import java.util.List;

public class HighlightedViewOverlayTip extends FullScreenOverlayTip {

  /**
   * Called only for a touch inside the hole's circle, right before the tip is dismissed.
   */
  public static interface OnHighlitedViewClickListener {
    void onClick();
  }

  /**
   * The centre is stored in screen coordinates; relativeX and relativeY stay -1 until the first
   * draw converts them into the overlay's own coordinates.
   */
  static class Hole {
    int centerX;
    int centerY;
    int radius;
    String text;
    int relativeX = -1;
    int relativeY = -1;

    public Hole (int cx, int cy, int radius, String text) {
      this.centerX = cx;
      this.centerY = cy;
      this.radius = radius;
      this.text = text;
    }
  }

  /**
   * Full-screen overlay view: draws the dimmed layer with its hole, runs both animations from the
   * two timestamps and consumes every touch.
   */
  class TipView extends View {
    private Paint overlayPaint;
    private Path overlayPath;
    private Bitmap textBitmap;
    private Bitmap arrowBitmap;
    private int bubbleX;
    private int bubbleY;
    private int arrowX;
    private int arrowY;
    private int padding;

    long showStartTime = 0;
    long hideStartTime = 0;

    public TipView(Context context) {
      super(context);
      overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      overlayPaint.setStyle(Style.FILL);

      overlayPath = new Path();
      textBitmap = null;
      arrowBitmap = null;

      // Gap used between the hole, the arrow and the bubble.
      padding = (int) UnitsHelper.dpToPx(context, 24);

      // Keeps the display awake for as long as the overlay is attached.
      this.setKeepScreenOn(true);
    }

    /**
     * Creates the bitmap of the tooltip's arrow.
     * The bitmap is fully calculated, with the position, thickness and color.
     * The on-screen position of the arrow is also calculated.
     *
     * @param hole the hole position and size
     */
    private void buildArrow(Hole hole) {
      // Example: with radius 60 px and padding 48 px, the arrow is 84 px tall, and at least 96 px
      // wide or half the bubble's width.
      int arrowHeight = (int) (hole.radius + padding * 0.5f);
      int arrowWidth = Math.max(textBitmap.getWidth() / 2, padding * 2);

      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      final int strokeWidth = (int) UnitsHelper.dpToPx(getContext(), 1.5f);
      p.setStrokeWidth(strokeWidth);
      p.setStyle(Style.STROKE);

      arrowBitmap = Bitmap.createBitmap(arrowWidth, arrowHeight, Config.ARGB_8888);
      Canvas canvas = new Canvas(arrowBitmap);

      Path path = new Path();
      // the arrow starts at the corner facing away from the hole and
      // curves towards the hole's side
      int startX;
      int startY;
      int endX;
      int endY;
      int controlX;
      int controlY;
      int armDx;
      int armDy;
      // The hole's half of the view picks the starting corner; for a hole in the top-left quarter
      // the arrow starts at the bitmap's bottom-right corner.
      if (hole.relativeX <= getWidth() / 2) {
        startX = arrowWidth - strokeWidth;
      }
      else {
        startX = strokeWidth;
      }
      if (hole.relativeY <= getHeight() / 2) {
        startY = arrowHeight - strokeWidth;
      }
      else {
        startY = strokeWidth;
      }
      endX = startX == strokeWidth ? arrowWidth - strokeWidth : strokeWidth;

      final int arrowHeadSize = (int) UnitsHelper.dpToPx(getContext(), 6);
      final int arrowArmSize = (int) UnitsHelper.dpToPx(getContext(), 12);

      // The end point sits at the opposite side, moved inward by half the head size so the head's
      // arms stay inside the bitmap.
      endY = startY == strokeWidth ? arrowHeight - strokeWidth - arrowHeadSize / 2 : strokeWidth + arrowHeadSize / 2;
      controlX = (startX + endX) / 2;
      // The control point lies on the edge nearer the hole, which bends the curve toward it.
      controlY = hole.relativeY <= getHeight() / 2 ? 0 : arrowHeight;
      armDx = hole.relativeX <= getWidth() / 2 ? arrowArmSize : -arrowArmSize;
      armDy = -(arrowHeadSize / 2);
      path.moveTo(startX, startY);
      path.quadTo(controlX, controlY, endX, endY);
      // Both arms point back along the horizontal from the tip, one raised and one lowered by half
      // the head size, forming the arrowhead.
      path.lineTo(endX + armDx, endY + armDy);
      path.moveTo(endX, endY);
      path.lineTo(endX + armDx, endY - armDy);

      p.setColor(0xffffffff);
      canvas.drawPath(path, p);

      // The arrow sits beside the hole, on the side facing the screen centre, and runs vertically
      // from the hole's centre toward the bubble.
      arrowX = hole.relativeX <= getWidth() / 2 ? hole.relativeX + hole.radius + padding : hole.relativeX - hole.radius - arrowBitmap.getWidth() - padding;
      arrowY = hole.relativeY <= getHeight() / 2 ? hole.relativeY : hole.relativeY - arrowBitmap.getHeight();
    }

    /**
     * Creates the bitmap of the tooltip's bubble.
     * The bitmap is fully calculated, with the position and color.
     * The on-screen position of the bubble is also calculated.
     *
     * @param hole the hole position and size
     */
    private void buildText(Hole hole) {
      // Wraps the text with a limit of 24, and each line is measured so the bitmap fits the widest
      // one.
      List<String> lines = TextHelper.wrapText(hole.text, 24);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setTextSize(UnitsHelper.dpToPx(getContext(), 22));
      TypefaceHelper.getInstance().applyToPaint(paint, getContext(), "onboard");

      int textWidth = 0;
      for (String line : lines) {
        textWidth = Math.max(textWidth, TextHelper.measureTextWidth(line, paint));
      }

      textWidth += 6;
      // Height is one text size per line plus half a line, e.g. 3 lines at 44 px give 154 px.
      final int textHeight = MathF.ceilAwayFromZero(lines.size() * paint.getTextSize() + paint.getTextSize() * 0.5f);

      // Bitmap.createBitmap rejects a zero width or height, so empty text still gets a 2 px
      // bitmap.
      textWidth = Math.max(2, textWidth);
      int bitmapHeight = Math.max(2, textHeight);

      textBitmap = Bitmap.createBitmap(textWidth, bitmapHeight, Config.ARGB_8888);
      Canvas textCanvas = new Canvas(textBitmap);
      int y = 0;
      paint.setColor(0xffffffff);
      for (String line : lines) {
        float x = TextHelper.getTextX(0, textWidth, HAlign.CENTER, paint, line);
        textCanvas.drawText(line, x, TextHelper.getTextY(y, bitmapHeight, VAlign.TOP, paint), paint);
        y += paint.getTextSize();
      }

      // The bubble goes below and to the right of a hole in the top-left quarter, otherwise
      // mirrored, then is clamped to stay 10 px inside the view.
      bubbleX = hole.relativeX <= getWidth() / 2 ? hole.relativeX + hole.radius : hole.relativeX - hole.radius - textBitmap.getWidth();
      bubbleY = hole.relativeY <= getHeight() / 2 ? hole.relativeY + hole.radius + padding : hole.relativeY - hole.radius - textBitmap.getHeight() - padding;

      bubbleX = Range2F.clampInt(bubbleX, 10, getWidth() - textBitmap.getWidth() - 10);
      bubbleY = Range2F.clampInt(bubbleY, 10, getHeight() - textBitmap.getHeight() - 10);
    }


    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      overlayPaint.setColor(0xff000000);

      // 208 is the overlay's full opacity, reached once the intro has finished.
      int alpha = 208;
      float zoom = 1f;

      if (hideStartTime > 0) { // we're closing
        int time = (int) (System.currentTimeMillis() - hideStartTime);
        // Fade-out maps 0–150 ms onto alpha 208→0 and zoom 1→3; at 75 ms that is alpha 104 and a
        // hole twice its radius.
        alpha = (int) Range2F.remap(0, 150, time, 208, 0);
        alpha = Range2F.clampInt(alpha, 0, 208);

        zoom = Range2F.remap(0, 150, (float) time, 1, 3);
        invalidate(); // keep on animating
      } else if (showStartTime > 0) { // we're animating in
        int time = (int) (System.currentTimeMillis() - showStartTime);
        // Intro maps 0–500 ms onto alpha 0→208 and zoom 3→1, so the hole shrinks onto the view; at
        // 250 ms alpha is 104 and zoom 2.
        if (time < 500) {
          alpha = (int) Range2F.remap(0, 500, time, 0, 208);
          alpha = Range2F.clampInt(alpha, 0, 208);

          zoom = Range2F.remap(0, 500, (float) time, 3, 1);
          invalidate(); // keep on animating
        } else {
          // Clearing the timestamp marks the intro done, which lets the bubble draw and touches
          // act.
          showStartTime = 0;
        }
      }

      overlayPaint.setAlpha(alpha);

      int w = getWidth();
      int h = getHeight();

      overlayPath.reset();
      overlayPath.moveTo(0, 0);
      overlayPath.lineTo(w, 0);
      overlayPath.lineTo(w, h);
      overlayPath.lineTo(0, h);
      overlayPath.close();

      zoom = Range2F.clampFloat(zoom, 1, 3);
      // Converts the stored screen centre into this view's coordinates once, reusing the outer
      // class's screenLocation array.
      if (hole.relativeX < 0) {
        this.getLocationOnScreen(screenLocation);
        hole.relativeX = hole.centerX - screenLocation[0];
        hole.relativeY = hole.centerY - screenLocation[1];
      }
      overlayPath.addCircle(hole.relativeX, hole.relativeY, hole.radius * zoom, Path.Direction.CW);
      // With even-odd filling the circle inside the rectangle is left unpainted, so the
      // highlighted view shows through.
      overlayPath.setFillType(Path.FillType.EVEN_ODD);

      canvas.drawPath(overlayPath, overlayPaint);

      // The bubble and arrow appear only after the intro; they are built lazily on the first such
      // draw, and the hint view is placed at that point.
      if (this.showStartTime == 0) {
        if (this.textBitmap == null) {
          buildText(hole);
          buildArrow(hole);
          // The hint goes below whichever ends lower, the bubble or the arrow, and is centred on
          // the bubble.
          final int hintViewTopMargin = Math.max(this.bubbleY + this.textBitmap.getHeight(), this.arrowY + this.arrowBitmap.getHeight());
          final int hintViewLeftMargin = this.bubbleX + this.textBitmap.getWidth()/2;
          HighlightedViewOverlayTip.this.positionHintView(hintViewTopMargin, hintViewLeftMargin);
        }

        canvas.drawBitmap(textBitmap, bubbleX, bubbleY, null);
        canvas.drawBitmap(arrowBitmap, arrowX, arrowY, null);

      }
    }

    /**
     * Acts only when neither animation runs, and on the first event of any action; a dismissal
     * sets hideStartTime, so later events are ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // make sure we don't do anything in animation or fade-out
      if (this.showStartTime == 0 && this.hideStartTime == 0) {
        if (HighlightedViewOverlayTip.this.clickListener != null && HighlightedViewOverlayTip.this.hole != null) {
          if (HighlightedViewOverlayTip.this.hole.relativeX >= 0) {
            // let's make sure the user clicked in the selected view.

            float dx = (HighlightedViewOverlayTip.this.hole.relativeX - event.getX());
            float dy = (HighlightedViewOverlayTip.this.hole.relativeY - event.getY());

            // the checkpoint should be inside the hole
            double distance =  dx * dx + dy * dy;
            // Compares squared distance with squared radius, e.g. a touch 30 px right and 40 px
            // down is 50 px away and counts inside a 60 px hole.
            if (distance <=
                    HighlightedViewOverlayTip.this.hole.radius * HighlightedViewOverlayTip.this.hole.radius) {
              HighlightedViewOverlayTip.this.clickListener.onClick();
            }
          }
        }

        // Any accepted touch dismisses the tip, inside the hole or not.
        HighlightedViewOverlayTip.this.dismissTip(true);
      }

      // Returning true consumes every touch, so views under the overlay never receive one.
      return true;
    }
  }

  private OnHighlitedViewClickListener clickListener;
  private Hole hole = null;

  private TipView tipView;
  /**
   * Shared by highlightView and the overlay's draw as scratch space for getLocationOnScreen
   * results.
   */
  private int[] screenLocation = new int[2];

  private boolean showHintView = true;
  private View hintView = null;

  /**
   * Creates a new Tip for the given Activity.
   *
   * @param activity the activity to show the tip in
   */
  public HighlightedViewOverlayTip(Activity activity) {
    super(activity);
  }

  /**
   * Margins are in the decor view's frame; gravity LEFT lets leftMargin act as the x offset, and
   * the view stays invisible until this runs.
   */
  private void positionHintView(int topMargin, int leftMargin) {
    if (this.hintView != null) {
      FrameLayout.LayoutParams hintLayoutParams = ((FrameLayout.LayoutParams) this.hintView.getLayoutParams());
      hintLayoutParams.topMargin = topMargin + (int) UnitsHelper.dpToPx(this.hintView.getContext(), 4);
      hintLayoutParams.leftMargin = leftMargin - this.hintView.getWidth()/2;
      hintLayoutParams.gravity = Gravity.LEFT;
      this.hintView.requestLayout();
      this.hintView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void dismissTip(boolean userAction) {
    if (this.tipView == null) {
      return;
    }

    // Starting the fade-out here also blocks further touches on the overlay.
    tipView.hideStartTime = System.currentTimeMillis();
    tipView.invalidate();

    // reap in 150ms - once animation ends
    final TipView view = tipView;
    // Detaches the overlay after 150 ms, when the fade-out animation has finished; the local copy
    // is needed because the field is cleared below.
    tipView.postDelayed(new Runnable() {

      @Override
      public void run() {
        ((ViewGroup)view.getParent()).removeView(view);
      }
    }, 150);
    // Clearing the field makes repeated dismissals no-ops and lets show create a new overlay.
    tipView = null;

    if (this.hintView != null) {
      ((ViewGroup)view.getParent()).removeView(this.hintView);
      this.hintView = null;
    }

    notifyDismissListener(userAction);
  }

  @Override
  public boolean isVisible() {
    // Turns false as soon as dismissal starts, even while the fade-out is still drawing.
    return tipView != null;
  }

  @Override
  public void show() {
    if (tipView != null) {
      return;
    }

    if (hole == null) {
      return;
    }

    Activity activity = getActivity();
    ViewGroup decorView = AndroidUtil.getRootView(activity);
    // With no root view to attach to, listeners are told the tip was dismissed, as for a user
    // action.
    if (decorView == null) {
      notifyDismissListener(true);
      return;
    }

    tipView = new TipView(activity);
    FrameLayout.LayoutParams tipViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    decorView.addView(tipView, tipViewLayoutParams);

    // The hint starts invisible until the first draw after the intro gives it a position.
    if (this.showHintView) {
      this.hintView = activity.getLayoutInflater().inflate(R.layout.highlight_tip_hint, null);
      this.hintView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          HighlightedViewOverlayTip.this.dismissTip(true);
        }
      });
      FrameLayout.LayoutParams hintLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      decorView.addView(this.hintView, hintLayoutParams);
      this.hintView.setVisibility(View.INVISIBLE);
    }

    // Starts the intro; until then, and during it, the bubble is not drawn and touches are
    // ignored.
    tipView.showStartTime = System.currentTimeMillis();
  }


  /**
   * Sets the view to be highlighted, and the text to display.
   *
   * @param view the view
   * @param text the text to display
   */
  public void highlightView(View view, String text) {
    // Ignored while a tip is showing, so the hole cannot move under a live overlay.
    if (tipView != null) {
      return;
    }

    final int w = view.getWidth();
    final int h = view.getHeight();
    // The hole covers the view's larger side, e.g. a 200×80 view gets radius 100 centred at its
    // on-screen midpoint.
    int radius = Math.max(w, h) / 2;

    view.getLocationOnScreen(screenLocation);
    int x = w / 2 + screenLocation[0];
    int y = h / 2 + screenLocation[1];

    hole = new Hole(x, y, radius, text);
  }

  public void setClickListener(OnHighlitedViewClickListener clickListener) {
    this.clickListener = clickListener;
  }
}
