/*
 * Draws a horizontally scrolling cover-flow carousel of CoverItem bitmaps: the focused cover lies
 * flat in the center with its title and subtitle below, and its neighbours are scaled, rotated in
 * 3D with a Camera and drawn back to front. A single integer, scrollPosition, drives everything.
 * Drags and flings from the GestureDetector and the Scroller move it, setScrollPosition derives
 * the focus index from it, and onDraw places every cover relative to the focused item's center.
 * FocusAnimator and SelectionAnimator share this view's package fields to animate focus changes
 * and the tap-to-select press. Bitmaps load one at a time on a background executor, with a blank
 * placeholder shown in the meantime.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CoverFlowView extends View implements GestureDetector.OnGestureListener {

  static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  static final Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

  /**
   * Width of one cover in pixels; getItemBitmap throws away cached bitmaps whose width differs, so
   * a layout change forces them to reload.
   */
  int itemWidth;
  private int coverHeight;
  private int itemTop;
  /**
   * Height of the picture itself; coverHeight also includes the reflection, and reflectionOffset
   * is the difference between the two.
   */
  private int itemHeight;
  private int reflectionOffset;
  private int titleX;
  private int subtitleX;
  private int titleBaseline;
  private int subtitleBaseline;
  /**
   * Virtual horizontal position along the strip, where item i is centered at getItemCenterX(i). It
   * is kept within 0..maxScroll, except while animatingScroll is set.
   */
  int scrollPosition;
  private int maxScroll;

  /**
   * how far apart the items are
   */
  int itemSpacing;

  private int startOffset;
  private int centerX;
  private int focusIndex;
  /**
   * number of covers to draw on either side of the focused cover
   */
  private int visibleRange;

  /**
   * Set by a fling so that onDraw snaps to the focused cover once the scroller stops.
   */
  private boolean pendingRecenter;
  /**
   * While set, scroll clamping and edge damping are lifted and titles are hidden, so old covers
   * can slide off screen during setItemsAnimated.
   */
  boolean animatingScroll = false;

  private String titleText = "";
  private String subtitleText = "";

  private Rect textBounds = new Rect();

  private OnItemSelectListener onSelectListener = null;
  private OnItemFocusListener onFocusChangeListener = null;

  private Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  Paint bitmapPaint = new Paint();

  private Bitmap blankBitmap;

  private GestureDetector gestureDetector;
  private Scroller scroller;

  /**
   * Starts as a shared empty list, so the isEmpty checks in onDraw and getFocusedItemId work
   * before any items are set.
   */
  ArrayList<CoverItem> items = emptyItems;
  private static final ArrayList<CoverItem> emptyItems = new ArrayList<CoverItem>(0);

  private Camera camera = new Camera();
  Matrix matrix = new Matrix();
  private boolean pressedOnCenter;
  private boolean touching = false;
  private FocusAnimator focusAnimator = new FocusAnimator(this);
  private SelectionAnimator selectionAnimator = new SelectionAnimator(this);
  private boolean scrollingForward;
  private int lastScrollPosition;
  /**
   * Single thread, so bitmap decoding stays off the UI thread and runs one task at a time.
   */
  private ExecutorService executor = Executors.newSingleThreadExecutor();

  public CoverFlowView(Context context) {
    super(context);
    init(context);
  }

  public CoverFlowView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    titlePaint.setColor(Color.WHITE);
    subtitlePaint.setColor(Color.WHITE);

    gestureDetector = new GestureDetector(getContext(), this);
    gestureDetector.setIsLongpressEnabled(false);

    scroller = new Scroller(context);

    highlightPaint.setStyle(Paint.Style.STROKE);
    highlightPaint.setColor(Color.rgb(255, 128, 0));
    highlightPaint.setStrokeWidth(8f);
    highlightPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));

    bitmapPaint.setFilterBitmap(true);
  }

  public void setItems(ArrayList<CoverItem> newItems) {
    setItemsAnimated(newItems, false);
  }

  public void setItemsAnimated(ArrayList<CoverItem> newItems, boolean animate) {
    stopScrolling();
    // Focus is carried across the swap by id rather than index, so the same item stays focused if
    // it is still present.
    String focusedId = items.isEmpty() ? null : items.get(focusIndex).id;
    if (animate && !items.isEmpty()) {
      animatingScroll = true;
      int startX = scrollPosition;
      int endX = maxScroll + itemWidth;
      // The third argument is a distance, not an end point: the scroll carries every old cover at
      // least one cover width past the end, and DelayedItemsUpdate applies the new list after the
      // same 500 ms.
      scroller.startScroll(startX, 0, endX, 0, 500);
      DelayedItemsUpdate setTask = new DelayedItemsUpdate(this, newItems, focusedId);
      new Handler().postDelayed(setTask, 500);
    } else {
      items = newItems;
      // Runs before the focus is restored because maxScroll depends on the item count.
      updateLayout();
      int newFocusIndex = indexOfItem(focusedId);
      setFocusIndex(newFocusIndex, true, false);
      scrollPosition = getItemCenterX(newFocusIndex);
    }
    invalidate();
  }

  public void setOnSelectListener(OnItemSelectListener onSelectListener) {
    this.onSelectListener = onSelectListener;
  }

  public void setOnFocusChangeListener(OnItemFocusListener onFocusChangeListener) {
    this.onFocusChangeListener = onFocusChangeListener;
  }

  /**
   * Returns 0 when the id is null or not found, so focus falls back to the first item.
   */
  private int indexOfItem(String id) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).id.equals(id)) {
        return i;
      }
    }
    return 0;
  }

  public String getFocusedItemId() {
    return items.isEmpty() ? null : items.get(focusIndex).id;
  }

  final void updateLayout() {
    int height = getHeight();
    int width = getWidth();

    if ((width == 0) || (height == 0)) {
      return;
    }

    // Landscape views use smaller covers so that more neighbours fit. The cover is capped at 86%
    // of the view height.
    float sizeRatio = width >= height ? 0.45f : 0.6f;
    float coverHtoW = 1.0f;

    itemWidth = (int) (width * sizeRatio);
    coverHeight = (int) (itemWidth / coverHtoW);
    if (coverHeight > height * 0.86f) {
      coverHeight = (int) (height * 0.86f);
      itemWidth = (int) (coverHeight * coverHtoW);
    }

    float itemHtoW = 1.3333334f;

    itemHeight = (int) (itemWidth / itemHtoW);
    reflectionOffset = coverHeight - itemHeight;
    itemSpacing = (int) (itemWidth * 0.23f);
    // Number of covers that fit on each side. For example, 1920x1080 gives itemWidth 864 and
    // itemSpacing 198, so (1920-864)/2/198+1 = 3.
    visibleRange = (width - itemWidth) / 2 / itemSpacing + 1;
    itemTop = (height - coverHeight) / 2;
    // Chosen so that item 0's center, startOffset + itemSpacing/2, equals the left margin
    // (width-itemWidth)/2, which is 528 in that example (429 + 99).
    startOffset = ((width - itemWidth) / 2) - (itemSpacing / 2);
    // With 10 items in that example this is 429 + 1980 + 429 = 2838.
    maxScroll = startOffset + (itemSpacing * items.size()) + startOffset;

    createBlankBitmap();

    float maxTitleHeight = coverHeight * 0.09f;
    float maxSubtitleHeight = coverHeight * 0.066f;
    float density = getContext().getResources().getDisplayMetrics().density;

    // Text never goes below 18dp or 15dp, and grows with the cover when the proportional size is
    // larger.
    float titleHeight = Math.max((int) (18 * density + 0.5f), maxTitleHeight);
    float subtitleHeight = Math.max((int) (15 * density + 0.5f), maxSubtitleHeight);

    titlePaint.setTextSize(titleHeight);
    subtitlePaint.setTextSize(subtitleHeight);

    float padding = (int) (titleHeight * 0.3f);
    // ascent() is negative, so subtracting it moves the baseline down by the text height, placing
    // the title just below the picture.
    titleBaseline = (int) (itemTop + itemHeight - titlePaint.ascent() + padding);
    subtitleBaseline = (int) (titleBaseline + titleHeight + padding);
  }

  /**
   * Builds the placeholder shown while a cover loads: a dark fill with a gray outline, plus a
   * reflection, sized to the current layout.
   */
  private void createBlankBitmap() {
    Bitmap bitmap = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.RGB_565);
    Paint paint = new Paint();
    paint.setColor(Color.rgb(30, 30, 30));
    paint.setStyle(Paint.Style.FILL);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawRect(0, 0, itemWidth, itemHeight, paint);
    paint.setColor(Color.GRAY);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawRect(0, 0, itemWidth - 1, itemHeight - 1, paint);
    blankBitmap = BitmapReflection.addReflection(bitmap, reflectionOffset, 0);
    bitmap.recycle();
  }

  final void setFocusIndex(int index, boolean resetPosition, boolean animate) {
    // A reset call recomputes titles and position even when the index has not changed;
    // onSizeChanged depends on this.
    if (!resetPosition && index == focusIndex) {
      return;
    }
    int width = getWidth();
    // Before layout, only the index is stored; onSizeChanged calls again with reset once the width
    // is known.
    if (width == 0) {
      focusIndex = index;
      return;
    }
    int oldFocusIndex = focusIndex;
    focusIndex = index;

    titleText = null;
    subtitleText = null;

    if (items != null && items.size() > focusIndex) {
      CoverItem item = items.get(focusIndex);
      titleText = item.title;
      subtitleText = item.subtitle;
    }
    if (titleText == null) {
      titleText = "";
    }
    if (subtitleText == null) {
      subtitleText = "";
    }
    titlePaint.getTextBounds(titleText, 0, titleText.length(), textBounds);
    titleX = (width - textBounds.width()) / 2;

    subtitlePaint.getTextBounds(subtitleText, 0, subtitleText.length(), textBounds);
    subtitleX = (width - textBounds.width()) / 2;

    // Animated changes leave scrollPosition alone, because they come from setScrollPosition, which
    // has already moved it.
    if (animate) {
      focusAnimator.startAnimation(focusIndex, oldFocusIndex);
    } else {
      scrollPosition = getItemCenterX(focusIndex);
    }

    // Frees bitmaps more than visibleRange+1 away from the focus. With focus 10 and range 3,
    // indices 0-4 and from 15 up are recycled, and 5-14 are kept.
    for (int i = 0; i < focusIndex - visibleRange - 2; i++) {
      if (i >= items.size()) {
        break;
      }
      recycleItemBitmap(items.get(i));
    }
    for (int i = focusIndex + visibleRange + 2; i < items.size(); i++) {
      recycleItemBitmap(items.get(i));
    }

    invalidate();
    notifyFocusChanged();
  }

  /**
   * Clearing loading lets getItemBitmap queue a reload when the item comes back into range.
   */
  private void recycleItemBitmap(CoverItem item) {
    if (item.bitmap != null) {
      item.bitmap.recycle();
      item.bitmap = null;
      item.loading = false;
    }
  }

  private void setFocusedItem(int index) {
    setFocusIndex(index, false, true);
  }

  private int getItemCenterX(int itemIndex) {
    return startOffset + (itemSpacing * itemIndex) + (itemSpacing / 2);
  }

  /**
   * Gives the signed pixel offset of the focused cover from the center. Past one spacing, which
   * happens only beyond either end because the index is clamped, the offset is damped. For
   * example, with scroll 0, focus 0, startOffset 429 and spacing 198, the raw -528 gives delta
   * 330, correction 203, and a result of -401.
   */
  private int getFocusItemCenterScrollOffset() {
    int scrollDifference = scrollPosition - getItemCenterX(focusIndex);
    if (animatingScroll || (scrollDifference >= -itemSpacing && scrollDifference <= itemSpacing)) {
      return scrollDifference;
    }

    float delta;
    if (scrollDifference < 0) {
      delta = -itemSpacing - scrollDifference;
    } else {
      delta = scrollDifference - itemSpacing;
    }
    int correction = (int) (delta * ((1f - (delta / startOffset) + 1f) / 2f));
    if (scrollDifference < 0) {
      scrollDifference = -itemSpacing - correction;
    } else {
      scrollDifference = itemSpacing + correction;
    }

    return scrollDifference;
  }

  private int getFocusItemIndexFromPosition() {
    // Focus changes half a spacing either side of each center. For example, (924-429)/198 = 2 and
    // (1022-429)/198 is still 2.
    int index = (scrollPosition - startOffset) / itemSpacing;
    index = Math.max(0, Math.min(index, items.size() - 1));
    return index;
  }

  private void scrollToItem(int itemIndex, int duration) {
    int scrollX = scrollPosition;
    int endX = getItemCenterX(itemIndex);
    int deltaX = endX - scrollX;
    if (deltaX == 0) {
      return;
    }
    // The scroller only records the motion. onDraw reads it each frame, and reset cancels any
    // selection press in progress.
    scroller.startScroll(scrollX, 0, deltaX, 0, duration);
    selectionAnimator.reset();
    invalidate();
  }

  private void scrollToFocused(int duration) {
    scrollToItem(focusIndex, duration);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    centerX = w / 2;
    updateLayout();
    setFocusIndex(focusIndex, true, false);
    scrollPosition = getItemCenterX(focusIndex);
    // On first layout, the view starts just before the focused cover (or at 0) and slides to it
    // over 3 seconds.
    if (oldw == 0) {
      if (focusIndex == 0) {
        scrollPosition = 0;
      } else {
        scrollPosition = getItemCenterX(focusIndex) - itemSpacing / 2;
      }
      scrollToFocused(3000);
    }
  }

  private void setScrollPosition(float newScrollPosition) {
    if (!animatingScroll) {
      newScrollPosition = Math.max(0, Math.min(maxScroll, newScrollPosition));
    }

    int scrollInt = (int) newScrollPosition;
    if (scrollPosition != scrollInt) {
      lastScrollPosition = scrollPosition;
      scrollPosition = scrollInt;
      // Records the direction for drawItem, which tilts only the neighbour being scrolled toward.
      scrollingForward = scrollPosition > lastScrollPosition;
      // Scroll-driven focus changes are always animated by FocusAnimator.
      setFocusedItem(getFocusItemIndexFromPosition());
      invalidate();
    }
  }

  private void scrollBy(float x) {
    setScrollPosition(scrollPosition + x);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (items.isEmpty()) {
      return;
    }

    // The scroll animation is driven by redraws: each frame advances the scroller and invalidates
    // again until it finishes, and only then runs the fling's pending recenter.
    if (scroller.computeScrollOffset()) {
      setScrollPosition(scroller.getCurrX());
      invalidate();
    } else if (pendingRecenter) {
      pendingRecenter = false;
      scrollToFocused(500);
    }

    focusAnimator.update();
    if (!focusAnimator.settled) {
      invalidate();
    }
    // Covers are drawn from farthest to nearest on each side, and the focused one last, so nearer
    // covers overlap farther ones.
    for (int i = -visibleRange; i < 0; i++) {
      drawItem(canvas, focusIndex + i);
    }
    for (int i = visibleRange; i > 0; i--) {
      drawItem(canvas, focusIndex + i);
    }
    drawFocusedItem(canvas);

    if (!animatingScroll) {
      canvas.drawText(titleText, titleX, titleBaseline, titlePaint);
      canvas.drawText(subtitleText, subtitleX, subtitleBaseline, subtitlePaint);
    }
  }

  private void drawFocusedItem(Canvas canvas) {
    selectionAnimator.update();
    Bitmap bitmap = getItemBitmap(items.get(focusIndex));
    if (focusAnimator.isSettled()) {
      int focusCenterOffset = getFocusItemCenterScrollOffset();
      int x = centerX - itemWidth / 2 - focusCenterOffset;
      if (selectionAnimator.isDone()) {
        if (pressedOnCenter) {
          canvas.drawRect(x, itemTop, x + itemWidth, itemTop + itemHeight, highlightPaint);
        }
        canvas.drawBitmap(bitmap, x, itemTop, null);
        // The listener is notified from the draw pass once the selection animation reports it has
        // finished.
        if (selectionAnimator.finished) {
          notifySelected();
        }
      } else {
        // The picture moves up by dy and the reflection down by dy, each clipped to its own part.
        // With coverHeight 864 at full progress, dy is 51.
        int dy = (int) (selectionAnimator.getProgress() * 0.06f * coverHeight);
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(x, itemTop + dy + itemHeight, x + itemWidth, itemTop + dy + coverHeight);
        canvas.drawBitmap(bitmap, x, itemTop + dy, null);
        canvas.restore();
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(x, itemTop - dy, x + itemWidth, itemTop - dy + itemHeight);
        canvas.drawBitmap(bitmap, x, itemTop - dy, null);
        canvas.restore();
        invalidate();
      }
    } else {
      int focusCenterOffset = getFocusItemCenterScrollOffset();
      drawCoverBitmap(canvas, bitmap, focusAnimator.currentPose.rotation, focusAnimator.currentPose.scale,
          centerX - focusCenterOffset + focusAnimator.currentPose.offsetX);
    }
  }

  private void drawItem(Canvas canvas, int i) {
    if (i < 0 || i >= items.size()) {
      return;
    }

    int focusCenterOffset = getFocusItemCenterScrollOffset();
    int direction = i - focusIndex;
    direction = direction > 0 ? 1 : -1;
    // This is the cover's center. In the 1920-wide example with no offset, the first right
    // neighbour sits at 960+432+99 = 1491, and each further one adds 198.
    float x = centerX + (itemWidth * direction / 2) + (itemSpacing * direction / 2)
        - focusCenterOffset;
    x = x + (i - focusIndex - direction) * itemSpacing;

    float rotation;
    float scale;
    if (!focusAnimator.isSettled() && i == focusAnimator.target) {
      rotation = focusAnimator.targetPose.rotation;
      scale = focusAnimator.targetPose.scale;
      x += focusAnimator.targetPose.offsetX;
    } else {
      scale = 0.85f;

      float rotationDegrees = 70f;
      // While dragging, the incoming neighbour tilts up to 8 extra degrees. Through the decelerate
      // curve, half a spacing of offset gives the full 8.
      if (touching && i == focusIndex + direction && (i > focusIndex) == scrollingForward) {
          float rotationRatio = focusCenterOffset * direction / (float) itemSpacing;
           if(rotationRatio > 0) {
                rotationDegrees += 8 * decelerateInterpolator.getInterpolation(rotationRatio * 2);
           }
      }
    
      // The sign is opposite to direction, so side covers face the center.
      rotation = -rotationDegrees * direction;
      
    }
    Bitmap bitmap = getItemBitmap(items.get(i));
    drawCoverBitmap(canvas, bitmap, rotation, scale, x);
  }

  private void drawCoverBitmap(Canvas canvas, Bitmap bitmap, float rotation, float scale, float x) {
    camera.save();
    camera.rotateY(rotation);
    camera.getMatrix(matrix);
    camera.restore();
    
    // The pre-operations move the bitmap's center to the origin before the rotation and scale
    // apply. postTranslate then places that center at x, vertically centered on the cover area.
    matrix.preScale(scale, scale);
    matrix.preTranslate(-itemWidth / 2, -coverHeight / 2);
    matrix.postTranslate(x, coverHeight / 2 + itemTop);
    canvas.drawBitmap(bitmap, matrix, bitmapPaint);
  }

  private Bitmap getItemBitmap(CoverItem item) {
    if (item.bitmap != null) {
      if (item.bitmap.getWidth() == itemWidth) {
        return item.bitmap;
      }
      item.bitmap = null;
      item.loading = false;
    }
    // A load is already queued, so the placeholder is shown without queuing another.
    if (item.loading) {
      return blankBitmap;
    }
    item.loading = true;
    executor.execute(new BitmapLoadTask(this, item, itemWidth, itemHeight,
        reflectionOffset, getResources()));
    return blankBitmap;
  }

  private void onCenterTapped() {
    if (!isEnabled()) {
      return;
    }
    selectionAnimator.start();
    invalidate();
  }

  private void notifySelected() {
    if (items != null && focusIndex < items.size()) {
      if (onSelectListener != null) {
        onSelectListener.onItemSelected(items.get(focusIndex));
      }
    }
  }
  
  private void notifyFocusChanged() {
    if (items != null && focusIndex < items.size()) {
      if (onFocusChangeListener != null) {
        onFocusChangeListener.onItemFocused(items.get(focusIndex));
      }
    }
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent e) {
    boolean result = gestureDetector.onTouchEvent(e);
    int action = e.getAction() & MotionEvent.ACTION_MASK;
    if(action == MotionEvent.ACTION_DOWN) {
      touching = true;
      invalidate();
    } else if((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
      scrollToFocused(500);
      touching = false;
      invalidate();
    }
    return result;
  }


  @Override
  public boolean onDown(MotionEvent e) {
    stopScrolling();
    invalidate();

    int x = (int) e.getX();
    int y = (int) e.getY();
    if (y >= itemTop && y <= (itemTop + coverHeight) && x >= (centerX - itemWidth / 2)
        && x <= (centerX + itemWidth / 2)) {
      pressedOnCenter = true;
    }

    // Returning true claims the gesture, so the following move and up events keep arriving.
    return true;
  }

  final void stopScrolling() {
    scroller.forceFinished(true);
    focusAnimator.cancel();
    selectionAnimator.reset();
    pendingRecenter = false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    pressedOnCenter = false;
    touching = false;
    pendingRecenter = true;
    // Velocity is negated and halved to match onScroll: swiping right lowers scrollPosition, at
    // half the finger speed.
    scroller.fling(scrollPosition, 0, (int) (-velocityX / 2), 0, 0, maxScroll, 0, 0);
    invalidate();

    return true;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    pressedOnCenter = false;
    invalidate();
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
    pressedOnCenter = false;
    // Halving makes covers move at half the finger's speed.
    scrollBy(dx / 2);
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A shut-down executor rejects new tasks, so a view that is detached and then reattached needs
    // a fresh one.
    if (executor.isShutdown()) {
      executor = Executors.newSingleThreadExecutor();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    executor.shutdown();
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    pressedOnCenter = false;

    int x = (int) e.getX();
    int y = (int) e.getY();
    if (y >= itemTop && y <= (itemTop + coverHeight)) {
      if (x >= (centerX - itemWidth / 2) && x <= (centerX + itemWidth / 2)) {
        onCenterTapped();
      } else if (x > centerX) {
        // The tap's distance past the center cover, in spacings, picks a right-hand cover. In the
        // 1920 example, x 1500 gives 108/198 = 0, which is focus+1, and x 1700 gives focus+2.
        int newFocusIndex = (x - centerX - itemWidth / 2) / itemSpacing + 1 + focusIndex;
        if (newFocusIndex < items.size()) {
          scrollToItem(newFocusIndex, 500);
        }
      } else {
        int newFocusIndex = (centerX - itemWidth / 2 - x) / itemSpacing;
        newFocusIndex = focusIndex - newFocusIndex - 1;
        if (newFocusIndex >= 0) {
          scrollToItem(newFocusIndex, 500);
        }
      }
    }

    return true;
  }

  

}
