/*
 * Draws the editor's slides as a scrollable strip of thumbnails and turns touches into actions on
 * them. The strip runs left to right in landscape and top to bottom otherwise. Touches become
 * scrolls and flings, taps on a slide or its buttons, sideways swipes that delete with an undo
 * snackbar, and long-press drags that reorder, delete or duplicate. Each frame, onDraw advances
 * the OverScroller, the slide-size animation, edge auto-scroll and every visible SlideInfo
 * animation, then paints slides from last to first with the dragged one on top. Per-slide
 * animation state and low-resolution thumbnails live in a map keyed by Slide, and full renders
 * live in an LRU cache filled by BackgroundSlideThumbnailCreator jobs on a four-thread pool. An
 * aspect ratio must be set through setEditor or setAspectRatio before the first onSizeChanged,
 * because layout sizing reads it and drawing and touch handling read the editor.
 */
package com.ixneren.slideshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import androidx.collection.LruCache;
import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.SawInterpolator;
import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.moviestyle.transition.CustomTransition;
import com.ixneren.slideshow.moviestyle.transition.CustomTransitions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State is read and written on the UI thread, except the bitmap, thumbnail and creator fields that
 * BackgroundSlideThumbnailCreator writes from pool threads before calling postInvalidate.
 */
public class SlideListView extends View {
  /**
   * Listener notified when the user taps a slide or one of its buttons.
   */
  public interface OnStartEditSlideListener {
      /**
       * The center and radius are in this view's coordinates and come from the title-button hit
       * test in onTouchEvent, so a listener can start an effect from the button.
       */
      void onTitleEditRequested(int slideIndex, float centerX, float centerY, float radius);
      void onEditRequested(int slideIndex);
      /**
       * Called after a tap inside the custom animation button's square; the center is the button's
       * center and the radius is half its bitmap width.
       */
      void onCustomAnimationRequested(int slideIndex, float centerX, float centerY, float radius);
  }

  /**
   * Fired by duplicateSlide right after the editor has duplicated the slide and before the
   * neighbours' slide-in animation starts.
   */
  public interface OnDuplicateSlideListener {
      void onSlideDuplicated();
  }

  /**
   * Fired by deleteSlide after the slide has left the editor and the undo snackbar has been shown,
   * so the listener sees the reduced slide count.
   */
  public interface OnRemoveSlideListener {
      void onSlideRemoved();
  }

  /**
   * Receives true from the snackbar's onShown callback and false from onDismissed, which also
   * fires when a newer delete replaces the snackbar or dismissUndoSnackbar runs.
   */
  public interface OnUndoDeleteSnackbarVisibilityChangeListener {
      void onUndoSnackbarVisibilityChanged(boolean visible);
  }

  /**
   * Invoked on every ACTION_DOWN that is not swallowed by the ACTIVE_VIEW_ON_TOP state.
   */
  public interface OnTouchDownListener {
      void onTouchDown();
  }

  /**
   * Used only by snapScrollIntoBounds; debug builds stretch the snap-back so it can be watched.
   */
  private static final int scrollDurationMs = Flags.isDebug() ? 1000 : 180;
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  private static final Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
  /**
   * Shapes the 500 ms pulse of the custom animation button: the scale is 1 + 0.3 times this
   * interpolation.
   */
  private static final Interpolator sawInterpolator = new SawInterpolator(2);
  /**
   * Animates scrollOffset for snaps, flings and scrollToSlide; onDraw copies its current X or Y
   * into scrollOffset each frame while it runs.
   */
  private OverScroller scroller;
  /**
   * slideLength is the slide's full pixel width and slideThickness its height in both
   * orientations; updateLayoutSize sets both from the view size and the aspect ratio.
   */
  private int slideLength;
  private int slideThickness;
  private int halfSlideLength;
  private int halfSlideThickness;
  /**
   * Horizontal inset on each side of the slides in vertical mode, taken from getListTopPadding; it
   * is 0 in landscape.
   */
  private int listMarginStart;
  private float touchSlop;
  private int slideGap;
  /**
   * When false, onDraw returns before drawing or advancing anything, so running animations freeze
   * until drawing is re-enabled.
   */
  private boolean drawEnabled = true;
  private Editor editor;
  /**
   * While true, drawSlide skips the bitmap, overlays and buttons of every slide;
   * setThumbnailAndEnable sets it and revealNeighbors clears it.
   */
  private boolean firstThumbnailPending;
  /**
   * Recomputed every frame in onDraw; onTouchEvent ignores all touches while it is true and the
   * state is ACTIVE_VIEW_ON_TOP.
   */
  private boolean animating = false;
  /**
   * Full-resolution renders keyed by Slide; null until updateLayoutSize sizes it, and
   * getBitmapInfo dereferences it without a check.
   */
  private LruCache<Slide, SlideBitmapInfo> bitmapCache;
  private boolean horizontal;
  /**
   * Shut down in onDetachedFromWindow and replaced in onAttachedToWindow, so jobs can only be
   * submitted while attached.
   */
  private ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(4);
  /**
   * Kept so setFirstSlideThumbnail can reapply it after updateLayoutSize clears slideInfos on a
   * resize.
   */
  private Bitmap firstSlideThumbnail;

  /**
   * Hint card drawn just beyond either end of the list while the user overscrolls; null when no
   * hint is pending or in debug builds.
   */
  private Bitmap overscrollBitmap = null;
  private Drawable selectionFrame;
  private float selectionPadding;
  private Matrix drawMatrix = new Matrix();
  private Paint fillPaint = new Paint();
  private float labelHeight;
  private Paint labelPaint = new Paint();
  private float labelPadding;
  private Paint borderPaint = null;
  private Paint bitmapPaint = new Paint();
  /**
   * Hint image drawn beside the slides while reordering; null once the 'r' hint has been shown.
   */
  private Bitmap dragBitmap = null;
  private Paint linePaint = new Paint();
  private Prefs prefs;
  private int placeholderColor;
  private Paint shadowPaint = new Paint();
  /**
   * Colour behind the pressed and animated highlight overlays and behind the duration label.
   */
  private int highlightColor = Color.BLACK;

  // State for scrolling, drawing and animating position and opacity of each slide in the list
  private Bitmap pendingOverlay;
  /**
   * Entries are created lazily by getSlideInfo and cleared by updateLayoutSize, setEditor and
   * trimCaches, which also drops the low-resolution thumbnails they hold.
   */
  private Map<Slide, SlideInfo> slideInfos = new HashMap<>();
  /**
   * Pixels scrolled along the list axis; dragging may push it up to half a view beyond 0 or
   * getMaxScrollStart, and snapScrollIntoBounds animates it back.
   */
  private float scrollOffset;
  /**
   * Current animated slide width; equals slideLength except during reorder, when it shrinks to
   * halfSlideLength. The along-list size in vertical mode is slideSize divided by the ratio.
   */
  private float slideSize;
  /**
   * -1 outside reordering; otherwise the slot that getFirstSlideOffset pins under reorderAnchor,
   * which freezes the layout around the finger.
   */
  private int dropIndex = -1;
  /**
   * Slide being swiped or reordered and drawn on top, or -1.
   */
  private int dragIndex = -1;

  private Paint scratchPaint = new Paint();
  /**
   * Slide under the finger since ACTION_DOWN; gets a light highlight and must still match on
   * ACTION_UP for a tap to count.
   */
  private int pressedIndex = -1;
  private Paint rippleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private float rippleStartRadius;

  /**
   * 0 means no size animation; otherwise onDraw runs a 120 ms change of slideSize from
   * sizeAnimationStart to sizeAnimationTarget.
   */
  private long sizeAnimationStartTime = 0;
  private float sizeAnimationStart;
  private float sizeAnimationTarget;
  private Point2F reusablePoint = new Point2F();
  private TouchState touchState;
  /**
   * Starts as the ACTION_DOWN point; once scrolling, swiping or reordering starts, it is moved to
   * the last processed position so moves apply as deltas.
   */
  private float touchDownX;
  private float touchDownY;
  /**
   * During reorder the dragged slot's center sits at anchor plus fraction times the slide size
   * along the list; the fraction is measured in slide sizes from the finger.
   */
  private float reorderAnchorX;
  private float reorderAnchorY;
  private float reorderFractionX;
  private float reorderFractionY;
  /**
   * Fraction of a slide size added to reorderFraction each frame; positive near the start edge,
   * negative near the end edge, 0 elsewhere.
   */
  private float autoScrollSpeed = 0;
  /**
   * getRatio is width over height: the cross size along a vertical list is slideSize divided by
   * it.
   */
  private AspectRatio aspectRatio;
  private VelocityTracker velocityTracker = VelocityTracker.obtain();

  private float rippleX;
  private float rippleY;
  private long rippleStartTime = 0;

  /**
   * SlideInfo of the slide opened in the editor; onThumbnailReady copies its animation state back,
   * and its index is saved in instance state.
   */
  private SlideInfo editedSlideInfo;

  private OnTouchDownListener touchDownListener = null;
  private OnStartEditSlideListener startEditListener = null;
  private OnRemoveSlideListener removeListener = null;
  private OnDuplicateSlideListener duplicateListener = null;
  private OnUndoDeleteSnackbarVisibilityChangeListener snackbarVisibilityListener = null;

  // State variables for delete zone
  private Drawable deleteIcon = null;
  /**
   * Set on every reorder move from isInDeleteZone; on release it turns the drop into a delete.
   */
  private boolean overDeleteZone = false;
  private Drawable deleteIconActive = null;
  private Rect deleteZoneRect = new Rect();
  /**
   * Slide already removed from the editor whose fade-out animation onDraw still draws until it
   * ends.
   */
  private Slide fadingOutSlide = null;

  // State variables for duplicate zone
  private boolean overDuplicateZone = false;
  private Drawable duplicateIcon = null;
  private Rect duplicateZoneRect = new Rect();
  /**
   * Index where the current reorder started; the duplicate zone works only while dragIndex still
   * equals it, and onDraw sets it to -1 once the slide has moved.
   */
  private int duplicateTargetIndex = -1;

  // State variables for |custom animation| and |title| button
  private boolean showCopyButton = true;

  /**
   * Button bitmaps are built once in initialize, so all three share the same size.
   */
  private Bitmap duplicateButtonBitmap;
  private int titleIconSize;
  private boolean showCustomAnimationButton = false;
  private Bitmap customAnimationButtonBitmap;
  /**
   * Caches transition icons under "entry:" plus the transition id, and the title icon under
   * "title:".
   */
  private Map<String, Bitmap> bitmapByKey = new HashMap<>();
  private Bitmap titleButtonBitmap;
  private Bitmap audioIconBitmap;
  /**
   * 0 when no pulse runs; pulseRunnable sets it and drawSlide resets it after 500 ms.
   */
  private long pulseStartTime;
  /**
   * Negative, so the custom animation button sits partly above the slide's top edge.
   */
  private int buttonOffsetY;
  private int transitionIconSize;

  // State variables for undo delete functionality.
  private Snackbar undoSnackbar = null;
  /**
   * The slide and index that undoDelete reinserts; both are cleared by dismissUndoSnackbar, so
   * only the latest delete can be undone.
   */
  private Slide pendingDeleteSlide = null;
  private int pendingDeleteIndex = -1;

  // Starts reordering the slide under the finger after a long press.
  private Runnable longPressRunnable = new Runnable() {
    // Posted 800 ms after ACTION_DOWN and removed once the finger passes touchSlop or lifts, so
    // touchDownX and touchDownY still hold the down point here.
    @Override
    public void run() {
      int index = findSlideAt(touchDownX, touchDownY);
      if (index >= 0) {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        dragIndex = index;
        Point2F center = getSlideCenter(index);
        dropIndex = dragIndex;
        // Example: slideSize 400, slide center x 500 and touch x 450 give a fraction of 0.125, so
        // the slide stays offset by 50 px from the finger as it shrinks.
        reorderFractionX = (center.x - touchDownX) / slideSize;
        reorderFractionY = (center.y - touchDownY) / (slideSize / aspectRatio.getRatio());
        reorderAnchorX = touchDownX;
        reorderAnchorY = touchDownY;
        // Shrinking to half width puts more slides on screen while dragging; release grows them
        // back to slideLength.
        startSizeAnimation(halfSlideLength);
        touchState = TouchState.REORDER;
        pressedIndex = -1;
        Slide slide = editor.getSlide(dragIndex);
        // Scale 1.1 lifts the dragged slide visually; release fades it back to 1.
        getSlideInfo(slide).scale = 1.1f;
        overDeleteZone = false;
        overDuplicateZone = false;
        // Records the starting index so the duplicate zone is enabled only until the slide is
        // moved.
        duplicateTargetIndex = dragIndex;
        loadReorderIcons();
        // The hint image is loaded only while the 'r' hint is still pending; its picture depends
        // on the list axis.
        if (!prefs.shouldShowHint('r')) {
          dragBitmap = null;
        } else if (horizontal) {
          dragBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.G2);
        } else {
          dragBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.H2);
        }
      }
    }
  };

  // Pulses the custom animation button and reschedules itself.
  private Runnable pulseRunnable = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself every 10 seconds only while the button is shown, the view is visible
      // and the 'c' hint is pending; once any condition fails, the pulses stop.
      if (showCustomAnimationButton && getVisibility() == View.VISIBLE
          && Prefs.getInstance(getContext()).shouldShowHint('c')) {
        pulseStartTime = System.currentTimeMillis();
        invalidate();
        scheduleHint(10000);
      }
    }
  };

  public SlideListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  /**
   * Maps the swipe distance to alpha: up to 60% of a slide size it stays at 180, and it falls
   * linearly to 10 at 90%. Example: an offset of 0.75 times slideSize gives 180 + 0.5 × (10 − 180)
   * = 95.
   */
  private void updateSwipeFade(SlideInfo slideInfo, float offset) {
    slideInfo.alpha = (int) Range2F.clampFloat(
      Range2F.remap(
        0.6f, 0.9f,
        Math.abs(offset) / slideSize,
        180f, 10f),
      10f, 180f);
  }

  private void snapScrollIntoBounds() {
    // Only an out-of-range offset starts a snap; scrolls inside 0..getMaxScrollStart are left
    // where they are. Offsets are truncated to int for OverScroller.
    if (scrollOffset < 0) {
      if (horizontal) {
        scroller.startScroll((int) scrollOffset, 0, (int) -scrollOffset, 0, scrollDurationMs);
      } else {
        scroller.startScroll(0, (int) scrollOffset, 0, (int) -scrollOffset, scrollDurationMs);
      }
      invalidate();
    } else if (scrollOffset > getMaxScrollStart()) {
      if (horizontal) {
        scroller.startScroll((int) scrollOffset, 0, getMaxScrollStart() - (int) scrollOffset, 0, scrollDurationMs);
      } else {
        scroller.startScroll(0, (int) scrollOffset, 0, getMaxScrollStart() - (int) scrollOffset, scrollDurationMs);
      }
      invalidate();
    }
  }

  private void onCustomAnimationButtonClicked(int slideIndex, float x, float y, float radius) {
    // ACTIVE_VIEW_ON_TOP blocks touches until resetSlideAnimations, refreshThumbnailState or
    // onThumbnailReady returns the state to UNKNOWN.
    touchState = TouchState.ACTIVE_VIEW_ON_TOP;
    playSoundEffect(SoundEffectConstants.CLICK);
    if (startEditListener != null) {
      startEditListener.onCustomAnimationRequested(slideIndex, x, y, radius);
    }
    // Opening an editor view ends the undo window for any pending delete.
    dismissUndoSnackbar();
  }

  private void onTitleButtonClicked(int slideIndex, float x, float y, float radius) {
    touchState = TouchState.ACTIVE_VIEW_ON_TOP;
    playSoundEffect(SoundEffectConstants.CLICK);
    if (startEditListener != null) {
      startEditListener.onTitleEditRequested(slideIndex, x, y, radius);
    }
    dismissUndoSnackbar();
  }

  private void animateSlideToPosition(int slideIndex, int durationMs, boolean topSlot) {
    // Clears dragIndex so no slide is drawn as the dragged one while slides move into editing
    // position.
    dragIndex = -1;
    float x;
    float y;
    Point2F point = getSlideCenter(slideIndex);
    if (horizontal) {
      x = getWidth() / 2;
      y = getHeight() / 2;
    } else {
      x = getWidth() / 2;
      y = getHeight() / 2;
    }
    SlideInfo slideInfo = getSlideInfo(editor.getSlide(slideIndex));
    // The slide is zoomed so its full size fits the view. Example: a 1080×1920 view with a
    // 1000×562 slide gives min(1.08, 3.42) = 1.08.
    float scale = MathF.minFloat((float) getWidth() / slideLength, (float) getHeight() / slideThickness);
    // The offset moves the slide's list center to the view center; highlight 1 darkens the slide
    // in the top slot and 0 removes any highlight.
    slideInfo.animateTo(durationMs, 255,
        x - point.x, y - point.y,
        scale,
        topSlot ? 1.0f : 0.0f);
  }

  private void spreadNeighbors(int slideIndex) {
    // Centres the chosen slide over 220 ms, then pushes later slides forward and earlier slides
    // backward by the view extent plus one slide so they leave the screen.
    animateSlideToPosition(slideIndex, 220, false);
    float gone;
    if (horizontal) {
      gone = getWidth() + slideLength;
    } else {
      gone = getHeight() + slideThickness;
    }
    for (int i = slideIndex + 1; i < editor.getSlideCount() && isSlideOnScreen(slideIndex); i++) {
      SlideInfo slideInfo = getSlideInfoAt(i);
      if (horizontal) {
        slideInfo.animateTo(220, 255, gone, 0.0f,
            1.0f,
            0.0f);
      } else {
        slideInfo.animateTo(220, 255, 0.0f, gone,
            1.0f,
            0.0f);
      }
    }
    for (int i = slideIndex - 1; i >= 0 && isSlideOnScreen(slideIndex); i--) {
      SlideInfo slideInfo = getSlideInfoAt(i);
      if (horizontal) {
        slideInfo.animateTo(220, 255, -gone, 0.0f,
            1.0f,
            0.0f);
      } else {
        slideInfo.animateTo(220, 255, 0.0f, -gone,
            1.0f,
            0.0f);
      }
    }
    invalidate();
  }

  private void requestThumbnail(SlideInfo slideInfo, SlideBitmapInfo slideBitmapInfo, boolean transparentBackground) {
    // The creator's constructor sets slideInfo.creator before the job is queued, so drawSlide's
    // creator check sees it at once and does not queue a second job for the same slide.
    thumbnailExecutor.submit(new BackgroundSlideThumbnailCreator(getContext(), slideInfo, slideBitmapInfo, transparentBackground));
  }

  private void startSizeAnimation(float targetSize) {
    // onDraw drives the animation from these three fields; sizeAnimationStart captures the current
    // size so an interrupted animation continues smoothly.
    sizeAnimationStartTime = System.currentTimeMillis();
    sizeAnimationStart = slideSize;
    sizeAnimationTarget = targetSize;
    invalidate();
  }

  // Swaps the dragged slide with its neighbor in the given direction.
  private void moveDraggedSlide(boolean forward) {
    // Swaps the slide at dragIndex with its neighbour in the editor, then shifts anchor, dropIndex
    // and offsets so the list does not jump on screen.
    int direction;
    if (forward) {
      direction = 1;
    } else {
      direction = -1;
    }
    int targetIndex = dragIndex + direction;
    if (targetIndex >= 0 && targetIndex < editor.getSlideCount()) {
      SlideInfo displacedInfo = getSlideInfoAt(targetIndex);
      editor.swapSlides(dragIndex, targetIndex);
      dragIndex = targetIndex;
      dropIndex = targetIndex;
      SlideInfo draggedInfo = getSlideInfoAt(targetIndex);
      // dropIndex grows by one slot while the anchor grows by the same delta, so the two cancel in
      // getFirstSlideOffset and the other slides keep their places. The dragged slide's slot moves
      // by delta, so its offset is reduced by delta to keep it under the finger.
      float delta = direction * (getSlideSizeAlongList() + slideGap);
      if (horizontal) {
        reorderAnchorX += delta;
        draggedInfo.offsetX -= delta;
        // The displaced slide's slot moved back by one step, so it starts at +delta and eases to 0
        // over 160 ms.
        displacedInfo.setAnimationTarget(160, 255, 255, delta, 0, 0, 0, 1, 1, 0, 0);
      } else {
        reorderAnchorY += delta;
        draggedInfo.offsetY -= delta;
        displacedInfo.setAnimationTarget(160, 255, 255, 0, 0, delta, 0, 1, 1, 0, 0);
      }
      // Completing a swap counts as having seen both the 'l' and 'r' hints, and the overscroll
      // card is rebuilt for the next pending hint.
      if (prefs.shouldShowHint('l') || prefs.shouldShowHint('r')) {
        prefs.setHintShown('l');
        prefs.setHintShown('r');
        prefs.save();
        createHintBitmap();
      }
      invalidate();
    }
  }

  // Moves the dragged slide when the finger gets close enough to another slide's center.
  private void updateReorderTarget() {
    // Probes at the finger position along the list and at the view center across it, and moves the
    // dragged slide one step at most per call.
    int index;
    if (horizontal) {
      index = findSlideAt(touchDownX, getHeight() / 2);
    } else {
      index = findSlideAt(getWidth() / 2, touchDownY);
    }
    if (index >= 0 && index != dragIndex) {
      Point2F center = getSlideCenter(index);
      float distance = horizontal ? Math.abs(touchDownX - center.x) : Math.abs(touchDownY - center.y);
      // The swap waits until the finger is within 35% of a slide size of the other slide's center.
      // Example: slides 300 px long swap once the finger is within 105 px of that center.
      if (distance <= getSlideSizeAlongList() * 0.35f) {
        moveDraggedSlide(index > dragIndex);
      }
    }
  }

  private void undoDelete() {
    // The SlideInfo kept by the fade-out is dropped, so the reinserted slide gets a fresh entry
    // that fades in from alpha 0 and scale 0.5 over 280 ms.
    if (pendingDeleteSlide != null && pendingDeleteIndex != -1) {
      slideInfos.remove(pendingDeleteSlide);
      editor.insertSlide(pendingDeleteSlide, pendingDeleteIndex);
      getSlideInfo(pendingDeleteSlide).setAnimationTarget(280, 0, 255, 0, 0, 0, 0, 0.5f, 1, 0, 0);
      // Every slide after the restored one moved one slot forward, so each starts one slot back
      // and eases to 0.
      float shift = -(slideSize + slideGap);
      for (int i = pendingDeleteIndex + 1; i < editor.getSlideCount(); i++) {
        SlideInfo slideInfo = getSlideInfo(editor.getSlide(i));
        if (horizontal) {
          slideInfo.setAnimationTarget(280, 255, 255, shift, 0, 0, 0, 1, 1, 0, 0);
        } else {
          slideInfo.setAnimationTarget(280, 255, 255, 0, 0, shift, 0, 1, 1, 0, 0);
        }
      }
      // A slide restored at the end would otherwise be off screen, so the list scrolls to it.
      if (pendingDeleteIndex == editor.getSlideCount() - 1) {
        scrollToSlide(editor.getSlideCount() - 1);
      }
      dismissUndoSnackbar();
    }
  }

  private Bitmap createButtonBitmap(int size, float radius, float borderWidth, boolean highlighted, int iconResId,
                                    int iconSize, Paint paint) {
    // Fills a circle of the given radius centred in a square bitmap, strokes a white outline over
    // it and centres the optional icon; iconResId 0 draws no icon. The shared paint is left with
    // stroke style and white colour.
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    int center = size / 2;
    if (highlighted) {
      paint.setColor(0xFF0F3F8F);
      paint.setAlpha(224);
    } else {
      paint.setColor(0x20000000);
    }
    paint.setStyle(Paint.Style.FILL);
    float c = center;
    canvas.drawCircle(c, c, radius, paint);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(borderWidth);
    canvas.drawCircle(c, c, radius, paint);
    if (iconResId != 0) {
      Bitmap icon = BitmapHelper.loadResourceScaledToHeight(getResources(), iconResId, iconSize);
      canvas.drawBitmap(icon, (size - icon.getWidth()) / 2, (size - icon.getHeight()) / 2, null);
    }
    return bitmap;
  }

  // Builds the hint shown past the ends of the list, or clears it if no hint is pending.
  private void createHintBitmap() {
    // The card shows one text, picked in the order 't', then 'l', then 's'; if none is pending,
    // the card stays null and nothing is drawn past the list ends. Debug builds never show it.
    overscrollBitmap = null;
    if (Flags.isDebug()) {
      return;
    }
    Prefs prefs = Prefs.getInstance(getContext());
    int textResId;
    if (prefs.shouldShowHint('t')) {
      textResId = R.string.L2;
    } else if (prefs.shouldShowHint('l')) {
      textResId = R.string.I2;
    } else {
      if (!prefs.shouldShowHint('s')) {
        return;
      }
      textResId = horizontal ? R.string.K2 : R.string.J2;
    }
    int width;
    int height;
    // Large slides get a smaller card. Example: a horizontal slideLength of 600 gives a card 400
    // px wide; in vertical mode a thickness of 400 or more is halved.
    if (horizontal) {
      width = slideLength;
      if (width >= 360) {
        width = (int) (width * 0.667f);
      }
      height = slideThickness;
    } else {
      width = slideLength;
      height = slideThickness >= 360 ? (int) (slideThickness * 0.5f) : slideThickness;
    }
    overscrollBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    overscrollBitmap.eraseColor(0xFFE0E0E0);
    Canvas canvas = new Canvas(overscrollBitmap);
    if (borderPaint == null) {
      borderPaint = new Paint();
      borderPaint.setColor(0xFFA0A0A0);
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setStrokeWidth(UnitsHelper.dpToPx(getContext(), 1));
    }
    float strokeWidth = borderPaint.getStrokeWidth();
    float bitmapWidth = overscrollBitmap.getWidth();
    float doubleStroke = 2 * strokeWidth;
    canvas.drawRect(strokeWidth, strokeWidth, bitmapWidth - doubleStroke, overscrollBitmap.getHeight() - doubleStroke,
        borderPaint);
    // A TextView is measured and laid out at the card's size off screen, and its drawing cache is
    // copied into the card, so the text wraps and centres like a normal view.
    TextView textView = new TextView(getContext());
    textView.setTextColor(0xFF333333);
    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    // The text size is 10% of the slide thickness, converted to dp and clamped to 10..20.
    textView.setTextSize(Range2F.clampFloat(UnitsHelper.pxToDp(getContext(), slideThickness * 0.1f), 10, 20));
    textView.setText(textResId);
    textView.setDrawingCacheEnabled(true);
    textView.setGravity(Gravity.CENTER);
    textView.setPadding(slideGap, slideGap, slideGap, slideGap);
    textView.measure(MeasureSpec.makeMeasureSpec(canvas.getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(canvas.getHeight(), MeasureSpec.EXACTLY));
    textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
    if (textView.getDrawingCache() != null) {
      canvas.drawBitmap(textView.getDrawingCache(), 0, 0, null);
    }
    textView.setDrawingCacheEnabled(false);
  }

  // Fades a removed slide out and moves the following slides up by one slot.
  private void deleteSlide(int slideIndex) {
    // Stops any scroll first so the shift animations start from a still list. The slide's
    // SlideInfo is read before removeSlide because removal changes the editor's indices.
    scroller.abortAnimation();
    float shift = slideSize + slideGap;
    Slide slide = editor.getSlideshow().getSlides().get(slideIndex);
    SlideInfo slideInfo = slideInfos.get(slide);
    fadingOutSlide = slide;
    pendingDeleteSlide = slide;
    pendingDeleteIndex = slideIndex;
    Point2F center = getSlideCenter(slideIndex);
    float x = center.x;
    float y = center.y;
    // The removed slide leaves sideways, in the direction of its current swipe offset, and fades
    // from its present alpha to 0 over 180 ms. The positions are absolute because onDraw draws
    // fadingOutSlide at offsetX and offsetY directly.
    if (horizontal) {
      if (slideInfo.offsetY >= 0) {
        slideInfo.setAnimationTarget(180, slideInfo.alpha, 0, x, x, y + slideInfo.offsetY, y + slideSize, 1, 1, 0, 0);
      } else {
        slideInfo.setAnimationTarget(180, slideInfo.alpha, 0, x, x, y + slideInfo.offsetY, y - slideSize, 1, 1, 0, 0);
      }
    } else if (slideInfo.offsetX >= 0) {
      slideInfo.setAnimationTarget(180, slideInfo.alpha, 0, x + slideInfo.offsetX, x + slideSize, y, y, 1, 1, 0, 0);
    } else {
      slideInfo.setAnimationTarget(180, slideInfo.alpha, 0, x + slideInfo.offsetX, x - slideSize, y, y, 1, 1, 0, 0);
    }
    editor.removeSlide(slideIndex);
    // Dismissing the previous snackbar fires its onDismissed(false) callback; its pending delete
    // has already been replaced, so that delete can no longer be undone.
    if (undoSnackbar != null) {
      undoSnackbar.dismiss();
    }
    undoSnackbar = Snackbar.make(this, R.string.w2, 10000)
        .setAction(R.string.c3, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            undoDelete();
          }
        });
    undoSnackbar.addCallback(new Snackbar.Callback() {
      @Override
      public void onDismissed(Snackbar snackbar, int event) {
        if (snackbarVisibilityListener != null) {
          snackbarVisibilityListener.onUndoSnackbarVisibilityChanged(false);
        }
      }

      @Override
      public void onShown(Snackbar snackbar) {
        if (snackbarVisibilityListener != null) {
          snackbarVisibilityListener.onUndoSnackbarVisibilityChanged(true);
        }
      }
    });
    undoSnackbar.show();
    if (removeListener != null) {
      removeListener.onSlideRemoved();
    }
    // After removal, each later slide holds an index one lower, so it starts one slot forward and
    // eases back to 0, closing the gap.
    for (int i = slideIndex; i < editor.getSlideCount(); i++) {
      SlideInfo info = getSlideInfo(editor.getSlide(i));
      if (horizontal) {
        info.setAnimationTarget(180, 255, 255, shift, 0, 0, 0, 1, 1, 0, 0);
      } else {
        info.setAnimationTarget(180, 255, 255, 0, 0, shift, 0, 1, 1, 0, 0);
      }
    }
    // Removing a slide can shrink the content below the current scroll, so the offset is pulled
    // back within range.
    snapScrollIntoBounds();
    if (prefs.shouldShowHint('s')) {
      prefs.setHintShown('s');
      prefs.save();
      createHintBitmap();
    }
    invalidate();
  }

  // Duplicates a slide and lets the following slides slide in from the previous slot.
  private void duplicateSlide(int slideIndex) {
    // The original slide eases back to its default look over 800 ms, matching the slide-in of the
    // slides that follow.
    scroller.abortAnimation();
    float shift = slideSize + slideGap;
    Slide slide = editor.getSlideshow().getSlides().get(slideIndex);
    slideInfos.get(slide).fadeToDefault(800);
    editor.duplicateSlide(slideIndex);
    if (duplicateListener != null) {
      duplicateListener.onSlideDuplicated();
    }
    // Each slide after the source starts one slot back and eases forward over 800 ms, so the copy
    // appears to push the others along.
    float startOffset = -shift;
    for (int i = slideIndex + 1; i < editor.getSlideCount(); i++) {
      SlideInfo slideInfo = getSlideInfo(editor.getSlide(i));
      if (horizontal) {
        slideInfo.setAnimationTarget(800, 255, 255, startOffset, 0, 0, 0, 1, 1, 0, 0);
      } else {
        slideInfo.setAnimationTarget(800, 255, 255, 0, 0, startOffset, 0, 1, 1, 0, 0);
      }
    }
    invalidate();
  }

  // Returns the index of the slide containing the point, or -1.
  private int findSlideAt(float x, float y) {
    // Walks the slots from the first slide's center using the current slideSize and returns the
    // first one whose rectangle contains the point. Gaps between slides and points outside every
    // slot give -1.
    float centerY;
    float centerX;
    if (horizontal) {
      centerY = getHeight() / 2;
      centerX = getSlideCenter(0).x;
    } else {
      centerX = getWidth() / 2;
      centerY = getSlideCenter(0).y;
    }
    float s = slideSize;
    float otherDim = s / aspectRatio.getRatio();
    float halfWidth = s / 2;
    float halfHeight = otherDim / 2;
    for (int i = 0; i < editor.getSlideCount(); i++) {
      if (Math.abs(x - centerX) <= halfWidth && Math.abs(y - centerY) <= halfHeight) {
        return i;
      }
      if (horizontal) {
        centerX += slideGap + s;
      } else {
        centerY += slideGap + otherDim;
      }
    }
    return -1;
  }

  private Bitmap getTransitionBitmap(String transitionId) {
    // Resolved icons are cached per transition id; an unknown id is logged and null is returned
    // without caching, so it is logged again on every draw.
    String key = "entry:" + transitionId;
    Bitmap bitmap = bitmapByKey.get(key);
    if (bitmap == null) {
      CustomTransition transition = CustomTransitions.getInstance().getByName(transitionId);
      if (transition == null) {
        HandledExceptionLoggerFactory.getLogger().logMessage("Could not find transition [" + transitionId + "]");
        return null;
      }
      bitmap = BitmapHelper.loadResourceScaledToHeight(getResources(), transition.getResourceId(), transitionIconSize);
      bitmapByKey.put(key, bitmap);
    }
    return bitmap;
  }

  // Center offset of the first slide along the list axis.
  private float getFirstSlideOffset(float size) {
    // Without reordering, the first center is one gap plus half a slide past the leading edge,
    // moved back by the scroll. Example: scrollOffset 0, size 400 and gap 30 give 230.
    if (dropIndex < 0) {
      return -scrollOffset + size / 2 + slideGap;
    }
    // While reordering, the dropIndex slot is pinned at anchor plus fraction times size. Example:
    // anchor 500, fraction 0.1, size 200, gap 30 and dropIndex 2 give 500 − (−20 + 460) = 60, so
    // slot 2 is at 520.
    float offset = 0 - (horizontal ? reorderFractionX : reorderFractionY) * size;
    for (int i = 0; i < dropIndex; i++) {
      offset += slideGap + size;
    }
    return (horizontal ? reorderAnchorX : reorderAnchorY) - offset;
  }

  // Center offset of the last slide along the list axis.
  private float getLastSlideOffset(float size) {
    // Adds (count − 1) steps of size plus gap to the first center; without an editor, it returns
    // the first center unchanged.
    float firstOffset = getFirstSlideOffset(size);
    if (editor != null) {
      return firstOffset + (editor.getSlideCount() - 1) * (size + slideGap);
    }
    return firstOffset;
  }

  private void initialize(Context context) {
    // Sizes are converted from dp once here; layout-dependent sizes wait for updateLayoutSize.
    slideGap = (int) UnitsHelper.dpToPx(context, 12);
    touchSlop = UnitsHelper.dpToPx(context, 6);
    selectionPadding = UnitsHelper.dpToPx(context, 6);
    labelPadding = UnitsHelper.dpToPx(context, 6);

    fillPaint.setStyle(Paint.Style.FILL);
    placeholderColor = getResources().getColor(R.color.e);
    fillPaint.setColor(placeholderColor);

    bitmapPaint.setFilterBitmap(true);

    shadowPaint.setStyle(Paint.Style.FILL);
    float textSize = UnitsHelper.dpToPx(context, 16);
    labelPaint.setTextSize(textSize);
    labelPaint.setColor(Color.WHITE);
    labelHeight = textSize + 2 * labelPadding;

    scroller = new OverScroller(getContext());

    linePaint.setColor(0xFFA0A0A0);
    linePaint.setStrokeWidth(UnitsHelper.dpToPx(context, 4));
    // Debug builds double the fling friction so flings stop sooner.
    if (Flags.isDebug() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      scroller.setFriction(ViewConfiguration.getScrollFriction() * 2);
    }
    selectionFrame = context.getResources().getDrawable(
      com.ixneren.slideshow.lib.R.drawable.M);
    prefs = Prefs.getInstance(context);
    rippleFillPaint.setColor(0xFF808080);
    rippleStartRadius = UnitsHelper.dpToPx(context, 18);

    final int buttonSize = (int) UnitsHelper.dpToPx(context, 56);
    // A 22 dp circle radius inside a 56 dp bitmap leaves room for the outline and antialiasing.
    final int buttonRadius = (int) UnitsHelper.dpToPx(context, 44) / 2;
    titleIconSize = (int) UnitsHelper.dpToPx(context, 32);
    final float buttonBorderWidth = UnitsHelper.dpToPx(context, 1);
    Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    duplicateButtonBitmap = createButtonBitmap(buttonSize, buttonRadius, buttonBorderWidth, false, R.drawable.n0, titleIconSize, buttonPaint);
    titleButtonBitmap = createButtonBitmap(buttonSize, buttonRadius, buttonBorderWidth, false, R.drawable.J0, titleIconSize, buttonPaint);
    // The custom animation button has no icon of its own; drawSlide draws a transition icon or a
    // title icon inside it.
    customAnimationButtonBitmap = createButtonBitmap(buttonSize, buttonRadius, buttonBorderWidth, true, 0, titleIconSize, buttonPaint);

    transitionIconSize = (int) UnitsHelper.dpToPx(getContext(), 36);

    buttonOffsetY = -(int) UnitsHelper.dpToPx(context, 12);

    audioIconBitmap = BitmapHelper.loadResourceScaledToHeight(getResources(), R.drawable.L0, (int) UnitsHelper.dpToPx(getContext(), 20));
  }

  private void loadReorderIcons() {
    // Runs once; mutate gives each tinted copy its own state, so the colour filters do not spill
    // onto other uses of the same drawable.
    if (deleteIcon != null) {
      return;
    }
    Context context = getContext();
    int deleteIconResId = R.drawable.l0;
    deleteIcon = ContextCompat.getDrawable(context, deleteIconResId).mutate();
    deleteIcon.setColorFilter(0xFF444444, PorterDuff.Mode.SRC_ATOP);
    deleteIconActive = ContextCompat.getDrawable(getContext(), deleteIconResId).mutate();
    deleteIconActive.setColorFilter(0xFFC00000, PorterDuff.Mode.SRC_ATOP);
    duplicateIcon = ContextCompat.getDrawable(getContext(), R.drawable.h0).mutate();
    duplicateIcon.setColorFilter(0xFF444444, PorterDuff.Mode.SRC_ATOP);
  }

  // Computes the slide size from the view size and the aspect ratio, and resets the caches.
  private void updateLayoutSize() {
    // Horizontal mode fits the height minus twice the bottom padding and caps the width at 60% of
    // the view. Example: height 600, padding 50 and ratio 16/9 give 500×888; a 1280 px wide view
    // caps this at 768×432.
    float ratio = aspectRatio.getRatio();
    int bottomPadding = getListBottomPadding(getResources());
    showCopyButton = true;
    int visibleSlideCount;
    if (horizontal) {
      slideThickness = getHeight() - bottomPadding * 2;
      slideLength = (int) (slideThickness * ratio);
      int maxLength = (int) (getWidth() * 0.6f);
      if (slideLength > maxLength) {
        slideLength = maxLength;
        slideThickness = (int) (maxLength / ratio);
      }
      int minLength = (int) UnitsHelper.dpToPx(getContext(), 144);
      // Slides narrower than 144 dp are enlarged to nearly the full height, and the copy button is
      // hidden, which also moves the title button's hit area in onTouchEvent.
      if (slideLength < minLength) {
        slideThickness = getHeight() - bottomPadding / 2;
        slideLength = (int) (slideThickness * ratio);
        showCopyButton = false;
      }
      visibleSlideCount = MathF.ceilAwayFromZero((float) getWidth() / slideLength);
    } else {
      // Vertical mode fills the width minus the side margins and caps the height at 75% of the
      // view.
      slideLength = getWidth() - listMarginStart * 2;
      slideThickness = (int) (slideLength / ratio);
      int maxThickness = (int) (getHeight() * 0.75f);
      if (slideThickness > maxThickness) {
        slideThickness = maxThickness;
        slideLength = (int) (maxThickness * ratio);
      }
      visibleSlideCount = MathF.ceilAwayFromZero((float) getHeight() / slideThickness);
    }
    halfSlideLength = slideLength / 2;
    halfSlideThickness = slideThickness / 2;
    slideSize = slideLength;
    // The cache holds three times the visible slides plus two, with at least two visible. Example:
    // 3 visible slides allow 11 cached renders.
    int cachedCount = Math.max(2, visibleSlideCount);
    bitmapCache = new LruCache<>(cachedCount * 3 + 2);
    // Clearing the infos drops all thumbnails, creators and animations, because they depend on the
    // old size.
    slideInfos.clear();
  }

  private boolean isInDuplicateZone(float x, float y) {
    // The zone is a strip along the start of the cross axis, two icons deep: the top strip in
    // landscape and the left strip otherwise. It needs duplicateIcon from loadReorderIcons, which
    // the long press runs before REORDER begins.
    if (dragIndex != duplicateTargetIndex) {
      return false;
    }
    int iconWidth = duplicateIcon.getIntrinsicWidth();
    int iconHeight = duplicateIcon.getIntrinsicHeight();
    if (horizontal) {
      duplicateZoneRect.set(0, 0, getWidth(), iconHeight * 2);
    } else {
      duplicateZoneRect.set(0, 0, iconWidth * 2, getHeight());
    }
    return duplicateZoneRect.contains((int) x, (int) y);
  }

  private boolean isInDeleteZone(float x, float y) {
    // The zone is a box four icons wide on the bottom edge (landscape) or the right edge, centred
    // where onDraw draws the delete icon. It never reports a hit when only one slide is left.
    int iconWidth = deleteIcon.getIntrinsicWidth();
    int iconHeight = deleteIcon.getIntrinsicHeight();
    if (horizontal) {
      deleteZoneRect.set(getWidth() / 2 - iconWidth * 2, getHeight() - iconHeight * 2, getWidth() / 2 + iconWidth * 2,
          getHeight());
    } else {
      deleteZoneRect.set(getWidth() - iconWidth * 2, getHeight() / 2 - iconHeight * 2, getWidth(),
          getHeight() / 2 + iconHeight * 2);
    }
    return editor.getSlideCount() > 1 && deleteZoneRect.contains((int) x, (int) y);
  }

  private boolean isSlideOnScreen(int slideIndex) {
    // A slide counts as on screen until its center is more than half a slideSize beyond either
    // edge of the list axis.
    Point2F center = getSlideCenter(slideIndex);
    float margin = slideSize / 2;
    if (horizontal) {
      return center.x >= -margin && center.x <= getWidth() + margin;
    }
    return center.y >= -margin && center.y <= getHeight() + margin;
  }

  private void setFirstSlideThumbnail(Bitmap thumbnail) {
    // The stored bitmap is applied only when the first slide has no thumbnail yet, so it never
    // replaces a real render's thumbnail.
    firstSlideThumbnail = thumbnail;
    if (thumbnail != null) {
      if (editor != null && editor.getSlideCount() > 0) {
        SlideInfo slideInfo = getSlideInfoAt(0);
        if (slideInfo != null && slideInfo.thumbnail == null) {
          slideInfo.thumbnail = thumbnail;
        }
      }
    }
  }

  private void scheduleHint(int delayMs) {
    // Any pending pulse is removed first, so at most one is queued; before the view is attached
    // there is no handler and nothing is scheduled.
    if (showCustomAnimationButton && Prefs.getInstance(getContext()).shouldShowHint('c')) {
      Handler handler = getHandler();
      if (handler != null) {
        handler.removeCallbacks(pulseRunnable);
        getHandler().postDelayed(pulseRunnable, delayMs);
      }
    }
  }

  void arrangeSlides() {
    // Finds the first slide whose leading edge is on screen (topIndex), centres it highlighted,
    // and also animates the first slides and a window of slides around topIndex into editing
    // position.
    float size = horizontal ? slideLength : slideThickness;
    float slideStart = getFirstSlideOffset(size) - size / 2;
    int lastIndex = editor.getSlideCount() - 1;
    int topIndex = 0;
    while (slideStart < 0 && topIndex < lastIndex) {
      topIndex++;
      slideStart += slideGap + size;
    }
    touchState = TouchState.ACTIVE_VIEW_ON_TOP;
    animateSlideToPosition(topIndex, 240, true);

    // Example: with topIndex 5 and 4 slides on screen, slides 0 to 2 are animated (0 highlighted)
    // and the window covers 3 to 9, clamped to the last index. With topIndex 0 the count is −1, so
    // this loop is skipped.
    int animatedSlideCount = Math.min(2, topIndex - 1);
    for (int i = 0; i <= animatedSlideCount; i++) {
      animateSlideToPosition(i, 240, i == 0);
    }
    int onScreenCount = MathF.ceilAwayFromZero(Math.max(getWidth(), getHeight()) / (size + slideGap));
    int rangeStart = Math.min(editor.getSlideCount() - 1, Math.max(animatedSlideCount + 1, topIndex - onScreenCount));
    int rangeEnd = Math.min(editor.getSlideCount() - 1, onScreenCount + topIndex);

    for (int i = rangeStart; i <= rangeEnd; i++) {
      if (i == topIndex) {
        continue;
      }
      animateSlideToPosition(i, 240, false);
    }
    invalidate();
  }

  void openSlideEditor(int index) {
    // Blocks touches, moves neighbours aside and remembers the slide's SlideInfo so
    // onThumbnailReady can continue from its animated state.
    touchState = TouchState.ACTIVE_VIEW_ON_TOP;
    playSoundEffect(SoundEffectConstants.CLICK);
    spreadNeighbors(index);
    editedSlideInfo = getSlideInfo(editor.getSlide(index));
    // Opening the editor counts as having seen the 't' hint, so the overscroll card moves on to
    // the next pending hint.
    if (prefs.shouldShowHint('t')) {
      prefs.setHintShown('t');
      prefs.save();
      createHintBitmap();
    }
    if (startEditListener != null) {
      startEditListener.onEditRequested(index);
    }
    dismissUndoSnackbar();
  }

  /**
   * Dismisses the undo snackbar if visible.
   */
  void dismissUndoSnackbar() {
    // Clearing the pending slide before dismissing makes a later undo action a no-op, whichever
    // path closed the snackbar.
    pendingDeleteIndex = -1;
    pendingDeleteSlide = null;
    if (undoSnackbar != null) {
      undoSnackbar.dismiss();
    }
    invalidate();
  }

  void resetSlideAnimations() {
    // All slides ease back to their defaults over 220 ms, and touches are accepted again.
    for (int i = 0; i < editor.getSlideCount(); i++) {
      SlideInfo slideInfo = getSlideInfoAt(i);
      slideInfo.fadeToDefault(220);
    }
    touchState = TouchState.UNKNOWN;
    invalidate();
  }

  void refreshThumbnailState() {
    this.touchState = TouchState.UNKNOWN;
    invalidate();
  }

  void onThumbnailReady(int editedSlideIndex,
                        Slide editedSlide,
                        Bitmap slideBitmap) {
    // Expects editedSlideInfo from openSlideEditor; its animation state moves to the SlideInfo now
    // at that index, which may be a new object if the infos were cleared meanwhile.
    if (editedSlide != null && editedSlideIndex != -1) {
      final SlideInfo slideInfo = getSlideInfoAt(editedSlideIndex);
      slideInfo.copyFrom(this.editedSlideInfo);
      if (slideBitmap != null) {
        SlideBitmapInfo slideBitmapInfo = getBitmapInfo(editedSlide);
        // The editor's bitmap is shown at once; the queued job skips the quick preview because a
        // bitmap exists, and its fresh render replaces this one when done.
        slideBitmapInfo.bitmap = slideBitmap;
        requestThumbnail(slideInfo, slideBitmapInfo, false);
      }
    }
    for (int i = 0; i < editor.getSlideCount(); i++) {
      SlideInfo slideInfo = getSlideInfoAt(i);
      slideInfo.fadeToDefault(200);
    }
    editedSlideInfo = null;
    touchState = TouchState.UNKNOWN;
    // Editing can change the slide count, so the scroll is pulled back within range.
    snapScrollIntoBounds();
    invalidate();
  }

  void refreshThumbnail(int editedSlideIndex) {
    final SlideInfo slideInfo = getSlideInfoAt(editedSlideIndex);
    // Queues a new render even if a creator is already running for this slide; the new creator
    // replaces the old one in slideInfo.creator.
    requestThumbnail(slideInfo, getBitmapInfo(slideInfo.slide), false);
  }

  /**
   * Returns the center of the custom animation button for the specified slide,
   * relative to the view, or null if the button is not shown.
   */
  public Point2F getCustomAnimationButtonPosition(int slideIndex) {
    // Computes the button center from the current slideSize and scroll. The y value is the slide's
    // top edge plus buttonOffsetY plus half the button, matching where drawSlide places it.
    if (!showCustomAnimationButton) {
      return null;
    }

    float s = slideSize;
    float otherDim = s / aspectRatio.getRatio();
    float dx;
    float dy;
    if (horizontal) {
      dy = getHeight() / 2 - otherDim / 2 + buttonOffsetY + customAnimationButtonBitmap.getHeight() / 2;
      dx = getFirstSlideOffset(s) + slideIndex * (s + slideGap);
    } else {
      dx = getWidth() / 2;
      dy = getFirstSlideOffset(otherDim) - otherDim / 2 + buttonOffsetY + customAnimationButtonBitmap.getHeight() / 2 + slideIndex * (otherDim + slideGap);
    }

    return new Point2F(dx, dy);
  }

  /**
   * Returns the rendered bitmap of the slide at the given index, or its low resolution thumbnail
   * if the bitmap is not available. Returns null if the cache is not set up or the index is out of range.
   */
  Bitmap getSlideBitmapAt(int index) {
    // Prefers the full render from the cache and falls back to the SlideInfo's low-resolution
    // thumbnail; it can still return null when neither exists.
    if (bitmapCache == null) {
      return null;
    }
    if (index != -1 && (index < 0 || index >= editor.getSlideCount())) {
      return null;
    }
    Slide slide = editor.getSlide(index);
    SlideBitmapInfo slideBitmapInfo = bitmapCache.get(slide);
    Bitmap bitmap = null;
    if (slideBitmapInfo != null) {
      bitmap = slideBitmapInfo.bitmap;
    }
    if (bitmap == null) {
      bitmap = getSlideInfoAt(index).thumbnail;
    }
    return bitmap;
  }

  public int getCustomAnimationButtonRadius() {
    return customAnimationButtonBitmap.getWidth() / 2;
  }

  int getSlideThumbnailWidth() {
    return slideLength;
  }

  public int getTitleButtonRadius() {
    return titleButtonBitmap.getWidth() / 2;
  }

  /**
   * Returns the title button's center, found from the slide's bottom-right corner and moved left
   * past the copy button when it is shown. Vertical mode subtracts the copy button width
   * regardless of showCopyButton.
   */
  public Point2F getTitleButtonPosition(int slideIndex) {
    float s = slideSize;
    float otherDim = s / aspectRatio.getRatio();
    float dx;
    float dy;
    if (horizontal) {
      dy = getHeight() / 2 + otherDim / 2 - titleButtonBitmap.getHeight() / 2;
      dx = getFirstSlideOffset(s) + s / 2 - titleButtonBitmap.getWidth() / 2;
      if (showCopyButton) {
        dx -= duplicateButtonBitmap.getWidth();
      }
      dx += slideIndex * (s + slideGap);
    } else {
      dx = getWidth() / 2 + s / 2 - duplicateButtonBitmap.getWidth() - titleButtonBitmap.getWidth() / 2;
      dy = getFirstSlideOffset(otherDim) + otherDim / 2 - titleButtonBitmap.getHeight() / 2 + slideIndex * (otherDim + slideGap);
    }

    return new Point2F(dx, dy);
  }

  void clearBitmapCache() {
    if (bitmapCache != null) {
      // Evicted slides fall back to their thumbnails, and drawSlide queues new renders for them on
      // the next frame.
      bitmapCache.evictAll();
    }
    invalidate();
  }

  void evictBitmap(Slide slide) {
    if (bitmapCache != null) {
      // Only this slide's render is dropped; its SlideInfo and thumbnail remain, so it shows the
      // low-resolution image until a new render arrives.
      bitmapCache.remove(slide);
    }
    invalidate();
  }

  /**
   * Each step below that is still animating sets animating and calls invalidate, so frames keep
   * coming until all animations end. Steps run in a fixed order: scroll, size, auto-scroll, hint
   * image, scrollbar, slides, reorder icons, overscroll card, dragged slide, fade-out, ripple,
   * then job cancellation.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!drawEnabled) {
      return;
    }
    final int viewHeight = getHeight();
    final int viewWidth = getWidth();

    // Reset every frame and set again by any running animation; onTouchEvent reads it to block
    // touches while an editor view is on top.
    animating = false;
    if (scroller.computeScrollOffset()) {
      if (horizontal) {
        scrollOffset = scroller.getCurrX();
      } else {
        scrollOffset = scroller.getCurrY();
      }
      animating = true;
      invalidate();
    }

    long time = System.currentTimeMillis();
    // The size animation lasts 120 ms and snaps to the target at the end.
    if (sizeAnimationStartTime > 0) {
      int passedMs = (int) (time - sizeAnimationStartTime);
      if (passedMs >= 120) {
        sizeAnimationStartTime = 0;
        slideSize = sizeAnimationTarget;
        // When the size returns to full after reordering, scrollOffset is solved from the reorder
        // layout by inverting the normal first-slide formula. Clearing dropIndex then leaves every
        // slide where it was.
        if (slideSize == slideLength) {
          scroller.abortAnimation();
          if (horizontal) {
            scrollOffset = -getFirstSlideOffset(slideLength) + slideGap + slideLength / 2;
          } else {
            scrollOffset = -getFirstSlideOffset(slideThickness) + slideGap + slideThickness / 2;
          }
          dropIndex = -1;
          snapScrollIntoBounds();
          dragIndex = -1;
        }
      } else {
        // Example: at 60 ms the input is 0.5; the decelerate curve 1 − (1 − t)² gives 0.75, so the
        // size is three quarters of the way to the target.
        float value = decelerateInterpolator.getInterpolation(Range2F.remap(0, 120, passedMs, 0, 1));
        slideSize = Range2F.remap(0, 1, value, sizeAnimationStart, sizeAnimationTarget);
        animating = true;
        invalidate();
      }
    }
    final float s = slideSize;
    final float otherDim = s / aspectRatio.getRatio();

    // Auto-scroll stops once the dragged slide is already first (scrolling toward the start) or
    // last (scrolling toward the end).
    if (autoScrollSpeed != 0) {
      if (dragIndex == 0 && autoScrollSpeed > 0) {
        autoScrollSpeed = 0;
      } else if (dragIndex == editor.getSlideCount() - 1 && autoScrollSpeed < 0) {
        autoScrollSpeed = 0;
      }
    }
    if (autoScrollSpeed != 0) {
      SlideInfo slideInfo = getSlideInfoAt(dragIndex);
      if (horizontal) {
        // Moving the fraction slides the whole list past the finger, while the dragged offset
        // moves the opposite way to keep that slide under it. Example: speed 0.05 with 200 px
        // slides moves the list 10 px per frame.
        reorderFractionX += autoScrollSpeed;
        slideInfo.offsetX -= autoScrollSpeed * s;
      } else {
        reorderFractionY += autoScrollSpeed;
        slideInfo.offsetY -= autoScrollSpeed * otherDim;
      }
      updateReorderTarget();
      animating = true;
      invalidate();
    }

    // Draw the reorder hint image next to the slides.
    if (touchState == TouchState.REORDER && dragBitmap != null) {
      // The hint image is scaled to 35% of the cross-axis space outside the slide's half-thickness
      // and placed beside the shrunken slide on the cross axis.
      drawMatrix.reset();
      drawMatrix.postTranslate(-dragBitmap.getWidth() / 2, -dragBitmap.getHeight() / 2);
      if (horizontal) {
        float dragHeight = 0.35f * (getHeight() - halfSlideThickness);
        float fullDragBitmapSize = dragHeight / dragBitmap.getHeight();
        drawMatrix.postScale(fullDragBitmapSize, fullDragBitmapSize);
        drawMatrix.postTranslate(getWidth() / 2, getHeight() / 2 - slideSize / 2 - slideGap - dragHeight / 2);
      } else {
        float dragWidth = 0.35f * (getWidth() - halfSlideLength);
        float fullDragBitmapSize = dragWidth / dragBitmap.getWidth();
        drawMatrix.postScale(fullDragBitmapSize, fullDragBitmapSize);
        drawMatrix.postTranslate(getWidth() / 2 - slideSize / 2 - slideGap - dragWidth / 2, getHeight() / 2);
      }
      bitmapPaint.setAlpha(255);
      canvas.drawBitmap(dragBitmap, drawMatrix, bitmapPaint);
    }
    // The scrollbar shows only while idle or scrolling and is hidden when the content fits.
    // Example: content 3000 and span 1000 give a 333 px bar; scroll 1500 puts it at 500.
    if (touchState == TouchState.UNKNOWN || touchState == TouchState.SCROLL) {
      float size = getContentSize();
      float spanSize = horizontal ? getWidth() : getHeight();
      float scrollBarSize = MathF.minFloat(1, spanSize / size) * spanSize;
      float scrollBarPos = MathF.maxFloat(0, scrollOffset) / size * spanSize;
      float scrollBarEnd = scrollBarPos + scrollBarSize;
      if (scrollBarEnd > spanSize) {
        scrollBarPos = spanSize - scrollBarSize;
        scrollBarEnd = spanSize;
      }
      if (scrollBarSize < spanSize) {
        if (horizontal) {
          float y = linePaint.getStrokeWidth();
          canvas.drawLine(scrollBarPos, y, scrollBarEnd, y, linePaint);
        } else {
          float x = getWidth() - linePaint.getStrokeWidth();
          canvas.drawLine(x, scrollBarPos, x, scrollBarEnd, linePaint);
        }
      }
    }

    float totalSize = getContentSize();

    float slideX;
    float slideY;
    // Positions start at the last slide and step backward, so lower indices are painted later and
    // overlap higher ones.
    if (horizontal) {
      slideY = 0.5f * viewHeight;
      slideX = getLastSlideOffset(s);
    } else {
      slideX = 0.5f * viewWidth;
      slideY = getLastSlideOffset(otherDim);
    }

    // Draw all non-dragged slides.
    float dragX = 0;
    // The dragged slide's position is recorded during the loop but the slide is drawn after it,
    // above everything else.
    float dragY = 0;
    for (int i = editor.getSlideCount() - 1; i >= 0; i--) {
      SlideInfo slideInfo = getSlideInfoAt(i);
      // Each slide's animation advances here before its position is read, including slides that
      // are culled below.
      if (slideInfo.updateAnimation(time)) {
        animating = true;
        invalidate();
      }
      float x = slideX + slideInfo.offsetX;
      float y = slideY + slideInfo.offsetY;
      boolean shouldDraw;
      if (horizontal) {
        // Slides more than two slide sizes beyond either edge are skipped, which also lets their
        // jobs be cancelled at the end of the frame.
        shouldDraw = x >= -2 * s && x <= viewWidth + 2 * s;
      } else {
        shouldDraw = y >= -2 * otherDim && y <= viewHeight + 2 * otherDim;
      }
      if (i == dragIndex) {
        dragX = x;
        dragY = y;
      }
      if (shouldDraw && i != dragIndex) {
        float highlight = slideInfo.highlight;
        // A pressed slide with no animated highlight gets a light 0.15 overlay as touch feedback.
        if (highlight == 0.0f && i == pressedIndex) {
          highlight = 0.15f;
        }
        drawSlide(canvas, time, i, slideInfo, x, y, s, otherDim, highlight, 1.0f, false, false, false);
      }
      if (horizontal) {
        slideX -= (s + slideGap);
      } else {
        slideY -= (otherDim + slideGap);
      }
    }

    // Draw the delete and duplicate icons while reordering.
    if (touchState == TouchState.REORDER) {
      // The delete icon turns active while the finger is in its zone and is hidden when only one
      // slide remains, matching isInDeleteZone.
      Drawable icon;
      if (editor.getSlideCount() > 1) {
        if (overDeleteZone) {
          icon = deleteIconActive;
        } else {
          icon = deleteIcon;
        }
        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();

        if (horizontal) {
          icon.setBounds(getWidth() / 2 - iconWidth / 2, getHeight() - iconHeight * 3 / 2, getWidth() / 2 + iconWidth / 2, getHeight() - iconHeight / 2);
        } else {
          icon.setBounds(getWidth() - iconWidth * 3 / 2, getHeight() / 2 - iconHeight / 2, getWidth() - iconWidth / 2, getHeight() / 2 + iconHeight / 2);
        }
        icon.draw(canvas);
      }

      // The duplicate icon follows the dragged slide across the list. Once the slide moves from
      // its starting index, the target is cleared, so duplicating stays disabled for the rest of
      // the drag.
      if (dragIndex == duplicateTargetIndex) {
        int iconWidth = duplicateIcon.getIntrinsicWidth();
        int iconHeight = duplicateIcon.getIntrinsicHeight();
        if (horizontal) {
          duplicateIcon.setBounds((int) (dragX - iconWidth / 2), iconHeight / 2, (int) (dragX + iconWidth / 2), iconHeight * 3 / 2);
        } else {
          duplicateIcon.setBounds(iconWidth / 2, (int) (dragY - iconHeight / 2), iconWidth * 3 / 2, (int) (dragY + iconHeight / 2));
        }
        duplicateIcon.draw(canvas);
      } else {
        duplicateTargetIndex = -1;
      }
    }

    // The card appears only at full slide size, in the space revealed by overscrolling. Example:
    // in landscape, scrollOffset −150 with a 400 px card draws it at x −250, showing its right 150
    // px.
    if (overscrollBitmap != null && slideSize == slideLength) {
      if (scrollOffset < 0) {
        if (horizontal) {
          canvas.drawBitmap(overscrollBitmap, -scrollOffset - overscrollBitmap.getWidth(), getHeight() / 2 - overscrollBitmap.getHeight() / 2, null);
        } else {
          canvas.drawBitmap(overscrollBitmap, getWidth() / 2 - overscrollBitmap.getWidth() / 2, -scrollOffset - overscrollBitmap.getHeight(), null);
        }
      } else {
        if (horizontal) {
          // At the far end, the card is drawn where the content ends, and only when the content is
          // longer than the view.
          if (scrollOffset > totalSize - getWidth() && totalSize > getWidth()) {
            canvas.drawBitmap(overscrollBitmap, totalSize - scrollOffset, getHeight() / 2 - overscrollBitmap.getHeight() / 2, null);
          }
        } else {
          if (scrollOffset > totalSize - getHeight() && totalSize > getHeight()) {
            canvas.drawBitmap(overscrollBitmap, getWidth() / 2 - overscrollBitmap.getWidth() / 2, totalSize - scrollOffset, null);
          }
        }
      }
    }


    // Draw the dragged slide on top of the others.
    if (dragIndex >= 0) {
      // Selection frame and delete or duplicate overlays appear only while reordering; index −1
      // suppresses the duration label.
      SlideInfo slideInfo = getSlideInfoAt(dragIndex);
      boolean drawSelection = touchState == TouchState.REORDER;
      boolean drawDelete = touchState == TouchState.REORDER && overDeleteZone;
      boolean drawDuplicate = touchState == TouchState.REORDER && overDuplicateZone;
      drawSlide(canvas, time, -1, slideInfo, dragX, dragY, s, otherDim, 0, 1, drawSelection, drawDelete, drawDuplicate);

      float offset = 36;
      // A half-transparent copy is drawn 36 px away as a preview of the duplicate the drop would
      // create.
      if (drawDuplicate) {
        // We draw an extra bitmap, for the duplicate which will appear next to the moving drag slide.
        drawSlide(canvas, time, -1, slideInfo, dragX + offset, dragY - offset, s, otherDim, 0, 0.5f, drawSelection, false, true);
      }
    }


    // The removed slide is drawn while its animation still runs and forgotten when it ends; with
    // no animation running, nothing is drawn.
    if (fadingOutSlide != null) {
      SlideInfo slideInfo = getSlideInfo(fadingOutSlide);
      if (slideInfo.updateAnimation(time)) {
        drawSlide(canvas, time, -1, slideInfo, slideInfo.offsetX, slideInfo.offsetY, s, otherDim, slideInfo.highlight, 1.0f, false, false, false);
        animating = true;
        invalidate();
      } else {
        fadingOutSlide = null;
      }
    }

    // The tap ripple grows from 1 to 7 times its start radius while its alpha falls from 56 to 0
    // over 240 ms.
    if (rippleStartTime > 0) {
      int passedMs = (int) (time - rippleStartTime);
      if (passedMs >= 240) {
        rippleStartTime = 0;
      } else {
        float radius = Range2F.remap(0, 240, passedMs, rippleStartRadius, 7 * rippleStartRadius);
        int alpha = (int) Range2F.remap(0, 240, passedMs, 56, 0);
        rippleFillPaint.setAlpha(alpha);
        canvas.drawCircle(rippleX, rippleY, radius, rippleFillPaint);
        invalidate();
      }
    }

    if (pendingOverlay != null) {
      TouchState state = touchState;
    }

    // Cancel thumbnail creation for slides that were not drawn in this frame.
    for (int i = 0; i < editor.getSlideCount(); i++) {
      // Only slides passed to drawSlide this frame carry this frame's time, so render jobs for
      // every other slide are cancelled. Cancelling clears the creator, so the job is queued again
      // when the slide reappears.
      SlideInfo slideInfo = getSlideInfo(editor.getSlide(i));
      if (slideInfo.lastDrawTime != time) {
        BackgroundSlideThumbnailCreator creator = slideInfo.creator;
        if (creator != null) creator.cancel();
      }
    }
  }

  /**
   * Draws one slide centred at x, y with the given size before scaling. alpha multiplies the
   * slide's own alpha, and index is −1 for dragged, duplicate-preview and fading slides so no
   * duration label is drawn.
   */
  private void drawSlide(Canvas canvas, long currentTime, int index, SlideInfo slideInfo, float x, float y, float w, float h, float highlight,
                         float alpha, boolean selection, boolean deleteOverlay, boolean duplicateOverlay) {
    slideInfo.lastDrawTime = currentTime;

    // Apply the slide's animated scale.
    w *= slideInfo.scale;
    // The slide's animated scale enlarges its size before anything is drawn.
    h *= slideInfo.scale;
    Slide slide = slideInfo.slide;
    if (slide == null) {
      return;
    }
    SlideBitmapInfo slideBitmapInfo = getBitmapInfo(slide);
    Bitmap displayedBitmap = slideBitmapInfo.bitmap;
    float halfWidth = w / 2;
    float halfHeight = h / 2;
    boolean lowQuality = false;
    // Without a full render, the low-resolution thumbnail is shown and flagged so a render is
    // requested below.
    if (displayedBitmap == null) {
      displayedBitmap = slideInfo.thumbnail;
      lowQuality = true;
    }
    boolean doDraw = displayedBitmap != null && !firstThumbnailPending;
    if (doDraw) {
      if (selection) {
        float selectionHalfWidth = halfWidth + selectionPadding;
        float selectionHalfHeight = selectionPadding + halfHeight;
        selectionFrame.setAlpha((int) (alpha * 255));
        selectionFrame.setBounds(
            MathF.truncate(x - selectionHalfWidth),
            MathF.truncate(y - selectionHalfHeight),
            MathF.ceilAwayFromZero(x + selectionHalfWidth),
            MathF.ceilAwayFromZero(selectionHalfHeight + y));
        selectionFrame.draw(canvas);
      }
      drawMatrix.reset();
      drawMatrix.postTranslate(-displayedBitmap.getWidth() / 2, -displayedBitmap.getHeight() / 2);
      // The bitmap is fitted inside the slot with the smaller of the two scales and centred at
      // pixel-truncated coordinates, which keeps it from shimmering while scrolling.
      float fillScale = MathF.minFloat(w / displayedBitmap.getWidth(), h / displayedBitmap.getHeight());
      drawMatrix.postScale(fillScale, fillScale);
      float roundedX = (int) x;
      float roundedY = (int) y;
      drawMatrix.postTranslate(roundedX, roundedY);
      bitmapPaint.setAlpha((int) (slideInfo.alpha * alpha));
      canvas.drawBitmap(displayedBitmap, drawMatrix, bitmapPaint);
      bitmapPaint.setAlpha(slideInfo.alpha);
      Bitmap titleBitmap = slideBitmapInfo.titleBitmap;
      if (titleBitmap != null) {
        // The title overlay uses the same matrix as the slide at 70% of its alpha.
        bitmapPaint.setAlpha((int) (slideInfo.alpha * 0.7f));
        canvas.drawBitmap(titleBitmap, drawMatrix, bitmapPaint);
      }

      SlideInfo bgInfo = getSlideInfoAt(-1);
      if (bgInfo != null && bgInfo.slide != null) {
        SlideBitmapInfo bgBitmapInfo = getBitmapInfo(bgInfo.slide);
        Bitmap bgBitmap = bgBitmapInfo.bitmap;
        if (bgBitmap == null) {
          bgBitmap = bgInfo.thumbnail;
          requestThumbnail(bgInfo, bgBitmapInfo, true);
        }
        if (bgBitmap != null) {
          drawMatrix.reset();
          drawMatrix.postTranslate(-bgBitmap.getWidth() / 2, -bgBitmap.getHeight() / 2);
          float fillScaleB = MathF.minFloat(w / bgBitmap.getWidth(), h / bgBitmap.getHeight());
          drawMatrix.postScale(fillScaleB, fillScaleB);
          drawMatrix.postTranslate(roundedX, roundedY);
          bitmapPaint.setAlpha(slideInfo.alpha);
          canvas.drawBitmap(bgBitmap, drawMatrix, bitmapPaint);
        }
      }


      // The highlight darkens the unscaled slot rectangle with highlightColor at alpha 255 times
      // the highlight.
      if (highlight > 0) {
        shadowPaint.setColor(highlightColor);
        shadowPaint.setAlpha((int) (255 * highlight));
        canvas.drawRect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight, shadowPaint);
      }
    }

    // A render is requested only when none is running, so the lowQuality case queues at most one
    // job per slide.
    if (lowQuality && slideInfo.creator == null) {
      requestThumbnail(slideInfo, slideBitmapInfo, false);
    }

    if (deleteOverlay) {
      shadowPaint.setColor(Color.RED);
      shadowPaint.setAlpha(128);
      canvas.drawRect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight, shadowPaint);
    }

    // The custom animation button is drawn only for visible, undimmed slides while idle or
    // scrolling, so it disappears during swipes, reorders and editing.
    if (showCustomAnimationButton && displayedBitmap != null && !deleteOverlay && !duplicateOverlay && !firstThumbnailPending &&
        (touchState == TouchState.UNKNOWN || touchState == TouchState.SCROLL)) {
      float pulseFactor;
      if (pulseStartTime != 0) {
        int passedMs = (int) (System.currentTimeMillis() - pulseStartTime);
        if (passedMs < 500) {
          float value = Range2F.remap(0, 500, passedMs, 0, 1);
          // The pulse scales the button around its own center for 500 ms; each pulsing frame calls
          // invalidate to draw the next step.
          pulseFactor = sawInterpolator.getInterpolation(value) * 0.3f + 1.0f;
          invalidate();
        } else {
          pulseStartTime = 0;
          pulseFactor = 1.0f;
        }
      } else {
        pulseFactor = 1.0f;
      }
      float slideTop = y - halfHeight;
      float buttonY = buttonOffsetY + slideTop;
      if (pulseFactor == 1.0f) {
        canvas.drawBitmap(customAnimationButtonBitmap, x - customAnimationButtonBitmap.getWidth() / 2, buttonY, null);
      } else {
        drawMatrix.reset();
        drawMatrix.postTranslate(-customAnimationButtonBitmap.getWidth() / 2, -customAnimationButtonBitmap.getHeight() / 2);
        drawMatrix.postScale(pulseFactor, pulseFactor);
        drawMatrix.postTranslate(
            x,
            slideTop + buttonOffsetY + customAnimationButtonBitmap.getHeight() / 2
        );
        canvas.drawBitmap(customAnimationButtonBitmap, drawMatrix, null);
      }

      // The icon of the slide's entry transition is centred inside the button; an unknown
      // transition draws no icon.
      Bitmap sticker = getTransitionBitmap(
          slideInfo.slide.getEntryTransitionId()
      );
      if (sticker != null) {
        canvas.drawBitmap(
            sticker,
            x - sticker.getWidth() / 2,
            buttonY + (customAnimationButtonBitmap.getHeight() - sticker.getHeight()) / 2,
            null
        );
      }
    }

    // The bottom-right button row and the duration label share the same conditions as the custom
    // animation button, but they are also hidden on the selected dragged slide.
    if (!selection && !deleteOverlay && !duplicateOverlay &&
        (touchState == TouchState.UNKNOWN || touchState == TouchState.SCROLL) &&
        displayedBitmap != null && !firstThumbnailPending) {
      float buttonX = x + halfWidth - duplicateButtonBitmap.getWidth();
      float slideBottom = y + halfHeight;
      float buttonY = slideBottom - duplicateButtonBitmap.getHeight();
      // The copy button takes the corner, and the title control moves one button width to its
      // left, the same position the title hit test in onTouchEvent uses.
      if (showCopyButton) {
        canvas.drawBitmap(duplicateButtonBitmap, buttonX, buttonY, null);
        buttonX -= duplicateButtonBitmap.getWidth();
      }
      // A slide with a title shows the highlighted button background with the title icon inside; a
      // slide without one shows the plain title button.
      if (slideInfo.slide.getTitle() != null) {
        canvas.drawBitmap(customAnimationButtonBitmap, buttonX, buttonY, null);
        Bitmap titleStyleIcon = getTitleIcon(slideInfo.slide.getTitle().getStyleId());
        if (titleStyleIcon != null) {
          canvas.drawBitmap(titleStyleIcon, buttonX + (customAnimationButtonBitmap.getWidth() - titleStyleIcon.getWidth()) / 2, buttonY + (customAnimationButtonBitmap.getHeight() - titleStyleIcon.getHeight()) / 2, null);
        }
      } else {
        canvas.drawBitmap(titleButtonBitmap, buttonX, buttonY, null);
      }

      if (index >= 0) {
        final boolean hasAudio = VideoSupportUtil.hasAudio(slideBitmapInfo.slide);

        // Draw slide duration
        int slideDurationMs = editor.getSlideshow().getSlideDurationMs(index);
        // The duration is formatted in the default locale and drawn in a translucent label at the
        // slide's bottom-left corner.
        Locale locale = Locale.getDefault();
        String durationString = TimeUtil.format2(locale, slideDurationMs, TimeUtil.FormatType.MMmSS_Ss);

        // Label width is padding, text and padding, plus the audio icon and one more padding when
        // the slide has audio.
        float totalLabelWidth = labelPadding * 2 + TextHelper.measureTextWidth(durationString, labelPaint);
        if (hasAudio) {
          totalLabelWidth += labelPadding + audioIconBitmap.getWidth();
        }

        buttonX = x - halfWidth;
        buttonY = slideBottom - labelHeight;
        shadowPaint.setColor(highlightColor);
        shadowPaint.setAlpha(96);
        canvas.drawRect(buttonX, buttonY, totalLabelWidth + buttonX,
            labelHeight + buttonY, shadowPaint);
        float textX = buttonX + labelPadding;
        if (hasAudio) {
          canvas.drawBitmap(audioIconBitmap,
              textX,
              (labelHeight - audioIconBitmap.getHeight()) / 2.0f + buttonY,
              null
          );
          textX += audioIconBitmap.getWidth() + labelPadding;
        }
        canvas.drawText(durationString,
            textX,
            buttonY + TextHelper.getTextY(0, labelHeight, TextHelper.VAlign.CENTER, labelPaint),
            labelPaint);
      }

    }
  }

  void revealNeighbors() {
    // Runs once after setThumbnailAndEnable. It lets the slides after the first slide out from
    // behind it, each starting i slide sizes back and easing to its slot over 280 ms.
    if (!firstThumbnailPending) {
      return;
    }
    firstThumbnailPending = false;
    int onScreenCount = MathF.ceilAwayFromZero(Math.max(getWidth(), getHeight()) / (slideSize + slideGap)) + 0;
    int slideCount = Math.min(editor.getSlideCount() - 1, onScreenCount);
    float s = slideSize;
    float otherDim = s / aspectRatio.getRatio();

    for (int i = 1; i <= slideCount; i++) {
      float offsetX;
      float offsetY;
      if (horizontal) {
        offsetX = -(i * s);
        offsetY = 0;
      } else {
        offsetY = -(i * otherDim);
        offsetX = 0;
      }
      SlideInfo slideInfo = getSlideInfo(editor.getSlide(i));
      slideInfo.setAnimationTarget(280, 255, 255, offsetX, 0, offsetY, 0, 1, 1, 0, 0);
    }
    invalidate();
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    SavedState savedState = (SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());
    int position = savedState.getPosition();

    if (position >= 0) {
      editedSlideInfo = getSlideInfoAt(position);
      if (editedSlideInfo == null) {
        HandledExceptionLoggerFactory.getLogger().logMessage("Restored a null edited slide info by position " + position);
      }
    }
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable state = super.onSaveInstanceState();

    // −1 is saved when no slide is being edited, and onRestoreInstanceState skips negative
    // positions.
    int position = -1;
    if (editedSlideInfo != null) {
      Slide slide = editedSlideInfo.slide;
      position = editor.getSlideshow()
          .getSlides()
          .indexOf(slide);
    }

    return new SavedState(state, position);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A detached view shuts its pool down, so reattaching needs a new one before any render can be
    // queued.
    if (thumbnailExecutor.isShutdown()) {
      thumbnailExecutor = Executors.newFixedThreadPool(4);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    thumbnailExecutor.shutdown();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w == 0 || h == 0) return;
    horizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    listMarginStart = getListTopPadding(getResources());
    updateLayoutSize();
    setFirstSlideThumbnail(firstSlideThumbnail);
    touchState = TouchState.UNKNOWN;
    scrollOffset = 0;

    int targetIndex = -1;
    if (editedSlideInfo != null) {
      Slide targetSlide = editedSlideInfo.slide;
      targetIndex = editor.getSlideshow().getSlides().indexOf(targetSlide);
    }
    // A slide still open in the editor is scrolled to and its neighbours are spread again, so the
    // editing layout survives rotation. Example: index 4 with 400 px slides and gap 30 scrolls to
    // 1720, capped at getMaxScrollStart.
    if (targetIndex >= 0) {
      int targetScrollOffsetDelta = horizontal ? slideLength + slideGap : slideThickness + slideGap;
      scrollOffset = targetIndex * targetScrollOffsetDelta;
      scrollOffset = MathF.minFloat(scrollOffset, getMaxScrollStart());
      spreadNeighbors(targetIndex);
    }

    // Even when the first slide is not drawn in the first frame, its render is requested here.
    if (editor != null && editor.getSlideCount() > 0) {
      // Make sure the first slide has a thumbnail.
      SlideInfo slideInfo = getSlideInfoAt(0);
      if (slideInfo.creator == null) {
        requestThumbnail(slideInfo, getBitmapInfo(slideInfo.slide), false);
      }
    }

    createHintBitmap();
    scheduleHint(3000);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches are swallowed while an editor view covers the list and something still animates.
    if (animating && touchState == TouchState.ACTIVE_VIEW_ON_TOP) {
      return false;
    }
    final int action = event.getActionMasked();
    final float x = event.getX();
    final float y = event.getY();
    int clickedIndex;
    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        // A tap opened an editor view, so new gestures are ignored until a reset returns the state
        // to UNKNOWN.
        if (touchState == TouchState.ACTIVE_VIEW_ON_TOP) {
          return true;
        }
        touchState = TouchState.UNKNOWN;
        touchDownX = x;
        touchDownY = y;
        dragIndex = -1;
        scroller.abortAnimation();
        velocityTracker.clear();
        velocityTracker.addMovement(event);
        clickedIndex = findSlideAt(touchDownX, touchDownY);
        pressedIndex = clickedIndex;

        if (clickedIndex >= 0) {
          rippleStartTime = System.currentTimeMillis();
          rippleX = x;
          rippleY = y;
        } else {
          rippleStartTime = 0;
        }

        // getHandler is used without a check, so touches are expected only while the view is
        // attached.
        getHandler().postDelayed(longPressRunnable, 800);
        if (touchDownListener != null) {
          touchDownListener.onTouchDown();
        }
        invalidate();
        return true;
      }

      case MotionEvent.ACTION_UP: // Fall through
      // ACTION_CANCEL runs the same code as ACTION_UP, so a cancelled gesture can still complete a
      // tap, fling, delete or drop.
      case MotionEvent.ACTION_CANCEL: {
        getHandler().removeCallbacks(longPressRunnable);
        boolean clicked;
        switch (touchState) {
          case UNKNOWN:
            clickedIndex = findSlideAt(touchDownX, touchDownY);
            // A tap needs the same slide under the down point and pressedIndex still set;
            // scrolling and swiping clear pressedIndex.
            if (clickedIndex >= 0 && clickedIndex == pressedIndex) {
              Point2F point = getSlideCenter(clickedIndex);
              clicked = false;
              float topY;
              float leftX;
              if (showCustomAnimationButton) { // Custom animation button
                leftX = point.x - customAnimationButtonBitmap.getWidth() / 2;
                // The hit square starts at the slide's top edge plus buttonOffsetY, mirroring
                // where drawSlide puts the button.
                topY = point.y - slideSize / 2 / aspectRatio.getRatio() + buttonOffsetY;
                if (x >= leftX && x < customAnimationButtonBitmap.getWidth() + leftX &&
                    y >= topY && y < customAnimationButtonBitmap.getHeight() + topY) {
                  float radius = customAnimationButtonBitmap.getWidth() / 2;
                  onCustomAnimationButtonClicked(clickedIndex, leftX + radius, topY + radius, radius);
                  clicked = true;
                }
              }
              if (!clicked) { // Slide title button
                // The title hit area sits at the slide's bottom-right, moved left by the copy
                // button when shown; its radius uses the copy button width, which equals the title
                // button width because both come from the same size.
                leftX = point.x + slideSize / 2 - titleButtonBitmap.getWidth();
                if (showCopyButton) {
                  leftX -= duplicateButtonBitmap.getWidth();
                }
                topY = point.y + slideSize / 2 / aspectRatio.getRatio() - titleButtonBitmap.getHeight();
                if (x >= leftX && x < titleButtonBitmap.getWidth() + leftX &&
                    y >= topY && y < titleButtonBitmap.getHeight() + topY) {
                  float radius = duplicateButtonBitmap.getWidth() / 2;
                  onTitleButtonClicked(clickedIndex, leftX + radius, topY + radius, radius);
                  clicked = true;
                }
              }
              if (!clicked) { // Open slide editor.
                openSlideEditor(clickedIndex);
              }
            } else {
              snapScrollIntoBounds();
            }
            pressedIndex = -1;
            break;
          case SCROLL:
            float size = getContentSize();
            // When all slides fit, a released scroll neither flings nor snaps.
            if (size <= (horizontal ? getWidth() : getHeight())) {
              invalidate();
              break;
            }
            velocityTracker.computeCurrentVelocity(1000);
            float velocity;
            if (horizontal) {
              velocity = velocityTracker.getXVelocity();
            } else {
              velocity = velocityTracker.getYVelocity();
            }
            int maxStart = getMaxScrollStart();
            // A fling that would push further past an edge is zeroed, so the release snaps back
            // instead.
            if (velocity > 0 && scrollOffset <= 0 || velocity < 0 && scrollOffset > maxStart) {
              velocity = 0;
            }

            // Flings need more than 200 px/s; the velocity is negated because moving the finger
            // forward decreases the offset, and half the view is allowed as overfling.
            if (Math.abs(velocity) > 200) {
              if (horizontal) {
                scroller.fling((int) scrollOffset, 0, (int) -velocity, 0, 0, maxStart, 0, 0, getWidth() / 2, 0);
              } else {
                scroller.fling(0, (int) scrollOffset, 0, (int) -velocity, 0, 0, 0, maxStart, 0, getHeight() / 2);
              }
            } else {
              snapScrollIntoBounds();
            }
            invalidate();
            break;

          case SWIPE_TO_DELETE:
            SlideInfo info = getSlideInfo(editor.getSlide(dragIndex));
            float offset = horizontal ? info.offsetY : info.offsetX;
            velocityTracker.computeCurrentVelocity(1000);
            if (horizontal) {
              velocity = velocityTracker.getYVelocity();
            } else {
              velocity = velocityTracker.getXVelocity();
            }
            // The slide is deleted when dragged at least 60% of a slide size sideways or flung
            // faster than 5000 px/s, and only if another slide remains; otherwise it eases back.
            if (editor.getSlideCount() > 1 && (Math.abs(offset) >= slideSize * 0.6f || Math.abs(velocity) > 5000)) {
              deleteSlide(dragIndex);
            } else {
              info.fadeToDefault(120);
            }
            dragIndex = -1;
            invalidate();
            break;
          case REORDER:
            // A drop over a zone deletes or duplicates the dragged slide; otherwise the slide
            // settles into the slot it reached.
            if (overDeleteZone) {
              deleteSlide(dragIndex);
              dragIndex = -1;
              overDeleteZone = false;
            } else if (overDuplicateZone) {
              duplicateSlide(dragIndex);
              overDuplicateZone = false;
            } else {
              SlideInfo reorderingSlideInfo = getSlideInfo(editor.getSlide(dragIndex));
              reorderingSlideInfo.fadeToDefault(120);
              dropIndex = dragIndex;
            }
            float originalSize = getSlideSizeAlongList();
            // Fold whole slide steps of the drag fraction into the anchor.
            if (horizontal) {
              // Moving one unit from the fraction into the anchor leaves getFirstSlideOffset
              // unchanged. Example: a fraction of 2.3 with 200 px slides becomes 0.3, and the
              // anchor grows by 400.
              int reorderIncrement = reorderFractionX < 0 ? -1 : 1;
              while (reorderFractionX < -1 || reorderFractionX > 1) {
                reorderFractionX -= reorderIncrement;
                reorderAnchorX += reorderIncrement * originalSize;
              }
            } else {
              int reorderIncrement = reorderFractionY < 0 ? -1 : 1;
              while (reorderFractionY < -1 || reorderFractionY > 1) {
                reorderFractionY -= reorderIncrement;
                reorderAnchorY += reorderIncrement * originalSize;
              }
            }
            // Growing back to full size ends reordering; onDraw converts the reorder layout into
            // scrollOffset when the animation lands.
            startSizeAnimation(slideLength);
            autoScrollSpeed = 0;
            break;
        }
        // ACTIVE_VIEW_ON_TOP set by a tap survives the release; every other gesture returns to
        // UNKNOWN.
        if (touchState != TouchState.ACTIVE_VIEW_ON_TOP) {
          touchState = TouchState.UNKNOWN;
        }
        return true;
      }

      case MotionEvent.ACTION_MOVE:
        float dx;
        float dy;
        switch (touchState) {
          case UNKNOWN:
            dx = Math.abs(x - touchDownX);
            dy = Math.abs(y - touchDownY);
            // Below touchSlop the touch may still become a tap or long press. Beyond it, the main
            // direction picks scrolling along the list or swiping a slide across it.
            if (dx >= touchSlop || dy >= touchSlop) {
              getHandler().removeCallbacks(longPressRunnable);
              if (horizontal) {
                // The down coordinate on the chosen axis is reset to the current point, so later
                // moves are measured from where the gesture was recognised.
                if (dx > dy) { // touch motion mostly on the primary axis.
                  touchState = TouchState.SCROLL;
                  touchDownX = x;
                  pressedIndex = -1;
                  rippleStartTime = 0;
                  invalidate();
                } else {
                  dragIndex = findSlideAt(touchDownX, touchDownY);
                  if (dragIndex >= 0) {
                    touchState = TouchState.SWIPE_TO_DELETE;
                    touchDownY = y;
                    pressedIndex = -1;
                    rippleStartTime = 0;
                    invalidate();
                  }
                }
              } else {
                if (dy > dx) { // touch motion mostly on the primary axis.
                  touchState = TouchState.SCROLL;
                  touchDownY = y;
                  pressedIndex = -1;
                  rippleStartTime = 0;
                } else {
                  dragIndex = findSlideAt(touchDownX, touchDownY);
                  if (dragIndex >= 0) {
                    touchState = TouchState.SWIPE_TO_DELETE;
                    touchDownX = x;
                    pressedIndex = -1;
                    rippleStartTime = 0;
                    invalidate();
                  }
                }
              }
            }
            break;

          case SCROLL:
            // With content that fits the view, scroll moves are ignored and velocity is not
            // tracked.
            if (getContentSize() <= (horizontal ? getWidth() : getHeight())) {
              break;
            }
            velocityTracker.addMovement(event);
            if (horizontal) {
              dx = x - touchDownX;
              if (Math.abs(dx) > 1) {
                scrollOffset -= dx;
                // Dragging can overscroll by up to half the view on either side; the release snaps
                // back.
                scrollOffset = Range2F.clampFloat(scrollOffset, -getWidth() / 2,
                    getMaxScrollStart() + getWidth() / 2);
                touchDownX = x;
                invalidate();
              }
            } else {
              dy = y - touchDownY;
              if (Math.abs(dy) > 1) {
                scrollOffset -= dy;
                scrollOffset = Range2F
                    .clampFloat(scrollOffset, -getHeight() / 2, getMaxScrollStart() + getHeight() / 2);
                touchDownY = y;
                invalidate();
              }
            }
            break;

          case SWIPE_TO_DELETE:
            if (dragIndex >= 0) {
              velocityTracker.addMovement(event);
              SlideInfo slideInfo = getSlideInfoAt(dragIndex);
              if (horizontal) {
                // The swipe offset follows the finger across the list axis and fades the slide as
                // it goes.
                dy = y - touchDownY;
                if (Math.abs(dy) > 1) {
                  slideInfo.offsetY += (dy);
                  touchDownY = y;
                  updateSwipeFade(slideInfo, slideInfo.offsetY);
                  invalidate();
                }
              } else {
                dx = x - touchDownX;
                if (Math.abs(dx) > 1) {
                  slideInfo.offsetX += dx;
                  touchDownX = x;
                  updateSwipeFade(slideInfo, slideInfo.offsetX);
                  invalidate();
                }
              }
            }
            break;

          case REORDER:
            SlideInfo reorderSlideInfo = getSlideInfoAt(dragIndex);
            // The zone flags are refreshed on every move event, even below the one-pixel
            // threshold, so the drop action matches the latest finger position.
            overDeleteZone = isInDeleteZone(x, y);
            overDuplicateZone = isInDuplicateZone(x, y);
            // Near an edge, auto-scroll faster the closer the touch is to it.
            if (horizontal) {
              dx = x - touchDownX;
              if (Math.abs(dx) > 1) {
                reorderSlideInfo.offsetX += (dx);
                touchDownX = x;
                invalidate();
                // Within 20% of an edge, the speed grows toward the edge. Example: width 1000
                // gives a 200 px zone, and x 50 gives 0.05 × 0.75 = 0.0375 per frame.
                float autoScrollZoneSize = getWidth() * 0.2f; // In pixels
                if (x <= autoScrollZoneSize) {
                  autoScrollSpeed = Range2F.remap(0, autoScrollZoneSize, x, 0.05f, 0);
                } else if (x >= getWidth() - autoScrollZoneSize) {
                  autoScrollSpeed = Range2F.remap(getWidth() - autoScrollZoneSize, getWidth(), x, 0, -0.05f);
                } else {
                  autoScrollSpeed = 0;
                }
              }
            } else {
              dy = y - touchDownY;
              if (Math.abs(dy) > 1) {
                reorderSlideInfo.offsetY += (dy);
                touchDownY = y;
                invalidate();
                float autoScrollZoneSize = getHeight() * 0.2f; // In pixels
                if (y <= autoScrollZoneSize) {
                  autoScrollSpeed = Range2F.remap(0, autoScrollZoneSize, y, 0.05f, 0);
                } else if (y >= getHeight() - autoScrollZoneSize) {
                  autoScrollSpeed = Range2F.remap(getHeight() - autoScrollZoneSize, getHeight(), y, 0, -0.05f);
                } else {
                  autoScrollSpeed = 0;
                }
              }
            }
            // Called on every move event, so a finger held still near another slide's center still
            // triggers the swap.
            updateReorderTarget();
            break;
        }
        return true;
    }

    return super.onTouchEvent(event);
  }

  private SlideBitmapInfo getBitmapInfo(Slide slide) {
    // A missing entry is created empty and cached, so an evicted slide gets a new entry with no
    // bitmap; bitmapCache must already exist.
    SlideBitmapInfo ret = bitmapCache.get(slide);
    if (ret == null) {
      ret = new SlideBitmapInfo(slide);
      bitmapCache.put(slide, ret);
    }

    return ret;
  }

  private SlideInfo getSlideInfoAt(int slideIndex) {
    return getSlideInfo(editor.getSlide(slideIndex));
  }

  private SlideInfo getSlideInfo(Slide slide) {
    // Creates entries on first use, so every slide index the editor returns has a SlideInfo.
    SlideInfo ret = slideInfos.get(slide);
    if (ret == null) {
      ret = new SlideInfo(slide);
      slideInfos.put(slide, ret);
    }

    return ret;
  }

  // computes the center of the slide without applying the animation or the drag offset.
  private Point2F computeSlidePosition(int slideIndex, float slideSize) {
    // Steps from the first slide's center by the given size plus the gap. The result is the shared
    // reusablePoint, valid only until the next call; an index outside the list returns null.
    float x, y;
    if (horizontal) {
      y = getHeight() / 2;
      x = getFirstSlideOffset(slideSize);
    } else {
      x = getWidth() / 2;
      y = getFirstSlideOffset(slideSize);
    }
    for (int i = 0; i < editor.getSlideCount(); i++) {
      if (i == slideIndex) {
        reusablePoint.x = x;
        reusablePoint.y = y;
        return reusablePoint;
      }

      if (horizontal) {
        x += (slideGap + slideSize);
      } else {
        y += (slideGap + slideSize);
      }
    }

    return null;
  }

  private Point2F getSlideCenter(int slideIndex) {
    // Uses the size along the list axis, so vertical slots step by the slide height rather than
    // its width.
    float targetSize = getSlideSizeAlongList();
    return computeSlidePosition(slideIndex, targetSize);
  }


  /**
   * Computes the total size needed to show all slides along the list axis, including the gaps.
   */
  private float getContentSize() {
    // n slides plus n + 1 gaps along the list. Example: 5 horizontal slides 400 px wide with gap
    // 30 give 2000 + 180 = 2180.
    if (editor == null) {
      return 0;
    }
    float size = (horizontal
        ? slideSize * editor.getSlideCount()
        : slideSize / aspectRatio.getRatio() * editor.getSlideCount())
        + slideGap * (editor
        .getSlideCount() + 1);
    return size;
  }

  private int getMaxScrollStart() {
    // Content size in whole pixels minus the viewport, floored at 0. Example: content 2180 in a
    // 1280 px wide view gives 900.
    float oD = slideSize / aspectRatio.getRatio();
    int size = 0;
    if (editor != null) {
      size = (int) (horizontal
          ? (slideSize * editor.getSlideCount() + (slideGap * (editor.getSlideCount() + 1)))
          : (oD * editor.getSlideCount() + (slideGap * (editor.getSlideCount() + 1))));
    }

    int maxDimension = horizontal ? getWidth() : getHeight();
    return Math.max(0, size - maxDimension);
  }


  private float getSlideSizeAlongList() {
    return horizontal ? slideSize : slideSize / aspectRatio.getRatio();
  }

  private Bitmap getTitleIcon(String styleId) {
    // One icon is cached under a single key and returned for every style id.
    Bitmap bitmap = bitmapByKey.get("title:");
    if (bitmap == null) {
      bitmap = BitmapHelper.loadResourceScaledToHeight(getResources(), R.drawable.J0, titleIconSize);
      bitmapByKey.put("title:", bitmap);
    }
    return bitmap;
  }

  void scrollToStart() {
    scrollToSlide(0);
  }

  void scrollToEnd() {
    if (editor != null) {
      scrollToSlide(editor.getSlideCount() - 1);
    }
  }

  void scrollToSlide(int slideIndex) {
    int i;
    int startX;
    int endX;
    startX = (int) scrollOffset;
    i = 0;
    final float w = slideSize;
    final float oD = w / aspectRatio.getRatio();
    if (editor != null) {
      // The index is clamped to the list and the target capped at the last scroll start. Example:
      // index 3 with 430 px slots targets 1290, capped at 900; the scroll lasts 1000 ms.
      int index = Math.max(0, Math.min(editor.getSlideCount() - 1, slideIndex));
      int itemW = horizontal ? (int) (w + slideGap)
          : (int) (oD + slideGap);
      i = itemW * index;
    }
    endX = Math.min(i, getMaxScrollStart());
    scroller.abortAnimation();
    if (horizontal) {
      scroller.startScroll(startX, 0, endX - startX, 0, 1000);
    } else {
      scroller.startScroll(0, startX, 0, endX - startX, 1000);
    }
    invalidate();
  }

  /**
   * Computes where a slide preview sits in a view of the given size, using the same fitting rules
   * as updateLayoutSize but without its 144 dp fallback. Landscape centres it vertically at a 12
   * dp left margin; otherwise it is centred horizontally at a 12 dp top margin.
   */
  public static Rect computePreviewRect(Context context, int width, int height, AspectRatio aspectRatio) {
    Resources r = context.getResources();
    Rect ret = new Rect();
    int bottomPadding = getListBottomPadding(r);
    int topPadding = getListTopPadding(r);

    int newMaxWidth = 0;
    int newMaxHeight = 0;

    int margin = (int) UnitsHelper
        .dpToPx(context, 12);

    boolean horizontal = r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    float videoAspectRatio = aspectRatio.getRatio();
    if (horizontal) {
      newMaxHeight = height - bottomPadding * 2;
      newMaxWidth = (int) (newMaxHeight * videoAspectRatio);
      int maxVideoWidth = (int) (width * 0.6f);
      if (newMaxWidth > maxVideoWidth) {
        newMaxHeight = (int) (maxVideoWidth / videoAspectRatio);
        newMaxWidth = maxVideoWidth;
      }
      ret.top = (height - newMaxHeight) / 2;
      ret.left = margin;
    } else {
      newMaxWidth = width - topPadding * 2;
      int fittedHeight = (int) (newMaxWidth / videoAspectRatio);
      newMaxHeight = (int) (height * 0.75f);
      if (fittedHeight > newMaxHeight) {
        newMaxWidth = (int) (newMaxHeight * videoAspectRatio);
      } else {
        newMaxHeight = fittedHeight;
      }
      ret.top = margin;
      ret.left = (width - newMaxWidth) / 2;
    }
    ret.right = ret.left + newMaxWidth;
    ret.bottom = ret.top + newMaxHeight;

    return ret;
  }

  private static int getListTopPadding(Resources r) {
    // Side inset for the vertical list; landscape has none.
    int orientation = r.getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return 0;
    } else {
      return r.getDimensionPixelSize(R.dimen.e);
    }
  }

  private static int getListBottomPadding(Resources r) {
    // Vertical inset for the horizontal list; portrait has none.
    int orientation = r.getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return r.getDimensionPixelSize(R.dimen.d);
    } else {
      return 0;
    }
  }

  void setAspectRatio(AspectRatio aspectRatio) {
    // The stored first-slide thumbnail has the old shape, so it is dropped before sizes are
    // recomputed.
    this.aspectRatio = aspectRatio;
    firstSlideThumbnail = null;

    updateLayoutSize();
    scrollOffset = 0;

    invalidate();
  }

  void setDrawEnabled(boolean drawEnabled) {
    // Disabling drawing also frees cached renders and per-slide state; they are rebuilt on demand
    // when drawing resumes.
    this.drawEnabled = drawEnabled;
    invalidate();
    if (!drawEnabled) {
      trimCaches(10);
    }
  }

  void setEditor(Editor editor) {
    // Slide infos are reset for the new editor, but sizes are not recomputed here; they follow the
    // next onSizeChanged or setAspectRatio.
    this.editor = editor;
    this.aspectRatio = AspectRatio.fromId(editor.getAspectRatioId());
    slideInfos.clear();
    scrollOffset = 0;
    invalidate();
  }

  public void setOnDuplicateSlideListener(OnDuplicateSlideListener duplicateListener) {
    this.duplicateListener = duplicateListener;
  }

  public void setOnRemoveSlideListener(OnRemoveSlideListener removeListener) {
    this.removeListener = removeListener;
  }

  public void setOnSnackbarVisibilityChangedListener(OnUndoDeleteSnackbarVisibilityChangeListener listener) {
    snackbarVisibilityListener = listener;
  }

  public void setOnStartEditSlideListener(OnStartEditSlideListener startEditPictureListener) {
    this.startEditListener = startEditPictureListener;
  }

  public void setOnTouchDownListener(OnTouchDownListener listener) {
    this.touchDownListener = listener;
  }


  public void setShowCustomAnimationButton(boolean showCustomAnimationButton) {
    // Turning the button on schedules its first pulse after 2 seconds.
    if (showCustomAnimationButton != this.showCustomAnimationButton) {
      this.showCustomAnimationButton = showCustomAnimationButton;
      if (showCustomAnimationButton) {
        scheduleHint(2000);
      }
      invalidate();
    }
  }

  void setThumbnailAndEnable(Bitmap thumbnail) {
    // Hides the slides' content until revealNeighbors, while the first slide can already use the
    // supplied thumbnail.
    setFirstSlideThumbnail(thumbnail);
    if (thumbnail != null) {
      firstThumbnailPending = true;
      invalidate();
    }
  }

  public void trimCaches(int level) {
    // Drops every cached render and SlideInfo regardless of level, so thumbnails and animations
    // restart from scratch.
    Log.noOp();
    if (bitmapCache != null) {
      bitmapCache.evictAll();
    }
    slideInfos.clear();
  }

  /**
   * Saves the position of the slide being edited.
   */
  private static class SavedState extends BaseSavedState {

    /**
     * Index of the edited slide, or −1.
     */
    private final int position;

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

    public int getPosition() {
      return position;
    }

    /**
     * The int is written after the superclass state, matching the read order in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
      super.writeToParcel(parcel, i);
      parcel.writeInt(position);
    }

    private SavedState(Parcelable superState, int position) {
      super(superState);
      this.position = position;
    }

    private SavedState(Parcel in) {
      super(in);
      position = in.readInt();
    }
  }

  /**
   * Full-size render and title overlay for a slide, held in the LRU cache and filled by
   * BackgroundSlideThumbnailCreator on a pool thread.
   */
  static class SlideBitmapInfo {
    private Bitmap bitmap = null;
    private Bitmap titleBitmap = null;
    private Slide slide;

    private SlideBitmapInfo(Slide slide) {
      this.slide = slide;
    }
  }


  /**
   * Per-slide drawing state kept across cache evictions: the low-resolution thumbnail, the running
   * render job and the animated alpha, offsets, scale and highlight with their start and end
   * values.
   */
  static class SlideInfo {
    private Slide slide;
    private Bitmap thumbnail;
    private BackgroundSlideThumbnailCreator creator = null;

    private int alpha = 255;
    private float offsetX = 0;
    private float offsetY = 0;
    private float scale = 1;
    private float highlight = 0;

    /**
     * 0 marks an idle animation; updateAnimation then leaves the current values as they are.
     */
    private long animStartTime = 0;
    private long animEndTime = 0;

    private int startAlpha;
    private int endAlpha;
    private float startOffsetX;
    private float endOffsetX;
    private float startOffsetY;
    private float endOffsetY;
    private float startScale;
    private float endScale;
    private float startHighlight;
    private float endHighlight;

    /**
     * Frame time of the last drawSlide call, compared by onDraw to cancel jobs of slides not
     * drawn.
     */
    private long lastDrawTime;


    private SlideInfo(Slide slide) {
      this.slide = slide;
    }

    // Advances the animation; returns true while it is still running.
    private boolean updateAnimation(long currentTime) {
      // Interpolates every property with an accelerate-decelerate curve and snaps to the end
      // values when time runs out. Example: start 1000, end 1200 and now 1100 give 0.5, which the
      // curve maps to 0.5, the midpoint.
      if (animStartTime == 0) {
        return false;
      }

      if (currentTime >= animEndTime) {
        alpha = endAlpha;
        offsetX = endOffsetX;
        offsetY = endOffsetY;
        scale = endScale;
        highlight = endHighlight;
        animStartTime = 0;
        return false;
      } else if (currentTime < animStartTime) {
        return true;
      } else {
        int sliceDuration = (int) (currentTime - animStartTime);
        int animLength = (int) (animEndTime - animStartTime);
        float sourceValue = (float) sliceDuration / animLength;
        float value = accelerateDecelerateInterpolator.getInterpolation(sourceValue);
        alpha = MathF.roundHalfAway(Range2F.remap(0, 1, value, startAlpha, endAlpha));
        // Alpha is clamped because the interpolated value is rounded and used directly as a paint
        // alpha.
        alpha = Math.max(0, Math.min(255, alpha));
        offsetX = Range2F.remap(0, 1, value, startOffsetX, endOffsetX);
        offsetY = Range2F.remap(0, 1, value, startOffsetY, endOffsetY);
        scale = Range2F.remap(0, 1, value, startScale, endScale);
        highlight = Range2F.remap(0, 1, value, startHighlight, endHighlight);
        return true;
      }
    }

    private void copyFrom(SlideInfo slideInfo) {
      // The current values are copied every time, and the animation fields only when the source is
      // animating, so a running animation continues on the new object.
      alpha = slideInfo.alpha;
      offsetX = slideInfo.offsetX;
      offsetY = slideInfo.offsetY;
      scale = slideInfo.scale;
      highlight = slideInfo.highlight;
      if (slideInfo.animStartTime > 0) {
        animStartTime = slideInfo.animStartTime;
        animEndTime = slideInfo.animEndTime;
        startAlpha = slideInfo.startAlpha;
        endAlpha = slideInfo.endAlpha;
        startOffsetX = slideInfo.startOffsetX;
        endOffsetX = slideInfo.endOffsetX;
        startOffsetY = slideInfo.startOffsetY;
        endOffsetY = slideInfo.endOffsetY;
        startScale = slideInfo.startScale;
        endScale = slideInfo.endScale;
        startHighlight = slideInfo.startHighlight;
        endHighlight = slideInfo.endHighlight;
      }
    }

    private void animateTo(int durationMs, int alpha, float offsetX, float offsetY, float scale, float highlight) {
      // When already at the target, any running animation is stopped and nothing restarts;
      // otherwise the animation starts from the current values.
      if (alpha == this.alpha && offsetX == this.offsetX && offsetY == this.offsetY && scale == this.scale && highlight == this.highlight) {
        animStartTime = 0;
        return;
      }
      this.animStartTime = System.currentTimeMillis();
      this.animEndTime = animStartTime + durationMs;
      this.startAlpha = this.alpha;
      this.endAlpha = alpha;
      this.startOffsetX = this.offsetX;
      this.endOffsetX = offsetX;
      this.startOffsetY = this.offsetY;
      this.endOffsetY = offsetY;
      this.startScale = this.scale;
      this.endScale = scale;
      this.startHighlight = this.highlight;
      this.endHighlight = highlight;
    }

    private void setAnimationTarget(int durationMs, int startAlpha, int endAlpha, float startOffsetX, float endOffsetX, float startOffsetY, float endOffsetY, float startScale, float endScale, float startHighlight, float endHighlight) {
      // Unlike animateTo, the start values are explicit, so the slide jumps to them on the next
      // frame; this is how slides appear to come from another slot.
      this.animStartTime = System.currentTimeMillis();
      this.animEndTime = animStartTime + durationMs;
      this.startAlpha = startAlpha;
      this.endAlpha = endAlpha;
      this.startOffsetX = startOffsetX;
      this.endOffsetX = endOffsetX;
      this.startOffsetY = startOffsetY;
      this.endOffsetY = endOffsetY;
      this.startScale = startScale;
      this.endScale = endScale;
      this.startHighlight = startHighlight;
      this.endHighlight = endHighlight;
    }

    private void fadeToDefault(int durationMs) {
      animateTo(durationMs, 255, 0, 0, 1, 0);
    }
  }

  /**
   * ACTIVE_VIEW_ON_TOP marks an editor view opened over the list; touches are ignored until a
   * reset returns the state to UNKNOWN.
   */
  private enum TouchState {UNKNOWN, SWIPE_TO_DELETE, SCROLL, REORDER, ACTIVE_VIEW_ON_TOP}

  /**
   * Renders one slide in stages on a pool thread: a quick low-resolution preview from the
   * background image, then a full render, a one-eighth thumbnail and the title overlay. cancelled
   * is checked between stages and polled by the renderer.
   */
  class BackgroundSlideThumbnailCreator implements Runnable {
    private volatile boolean cancelled = false;
    private Context context;
    private volatile boolean transparentBackground = false;
    private volatile SlideInfo slideInfo;
    private SlideBitmapInfo bitmapInfo;

    BackgroundSlideThumbnailCreator(Context context, SlideInfo slideInfo, SlideBitmapInfo bitmapInfo, boolean transparentBackground) {
      this.context = context;
      this.slideInfo = slideInfo;
      this.bitmapInfo = bitmapInfo;
      this.transparentBackground = transparentBackground;
      // Registering here, on the calling thread, is what stops drawSlide from queueing a duplicate
      // job.
      slideInfo.creator = this;
    }

    void cancel() {
      cancelled = true;
      // Clearing the link lets a later drawSlide queue a fresh job; the running one stops at its
      // next cancelled check.
      slideInfo.creator = null;
    }

    @Override
    public void run() {
      if (cancelled) return;
      int backgroundColor = 0;
      Matrix m = new Matrix();
      Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      final String slideshowDir = Files.getSlideshowDir(SlideListView.this.getContext(), editor.getSlideshowName());
      if (bitmapInfo.bitmap == null) {
        android.os.Process.setThreadPriority(-1);
        final Image bg = bitmapInfo.slide.getBackground();
        // The preview is one eighth of slideLength and at least 16 px wide. Example: slideLength
        // 800 and ratio 16/9 give 100×56.
        int w = Math.max(16, slideLength / 8);
        float w2 = w;
        int h = MathF.roundHalfAway(w2 / aspectRatio.getRatio());
        // Draw a quick low resolution preview from the background image first.
        if (slideInfo.thumbnail == null && bg != null) {
          Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
          Canvas c = new Canvas(b);
          c.drawRect(0, 0, b.getWidth(), b.getHeight(), fillPaint);
          Bitmap bmp = VideoSupportUtil.loadImage(context, bg, w, slideshowDir).getBitmap();
          if (bmp == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inMutable = true;
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.T0, opts);
          }
          m.reset();
          m.postTranslate(-bmp.getWidth() / 2, -bmp.getHeight() / 2);
          float s;
          // For non-video images stored with a 90° rotation, width and height swap before the
          // cover scale is taken, so the rotated image still fills the preview.
          if (bg.getType() != Image.TYPE_VIDEO && bg.getNaturalRotate() % 180.0f == 90.0f) {
            s = MathF.maxNaN(w2 / bmp.getHeight(), (float) h / bmp.getWidth());
          } else {
            s = MathF.maxNaN(w2 / bmp.getWidth(), (float) h / bmp.getHeight());
          }
          m.postScale(s, s);
          m.postRotate(bg.getNaturalRotate());
          m.postTranslate(b.getWidth() / 2, b.getHeight() / 2);
          c.drawBitmap(bmp, m, paint);

          slideInfo.thumbnail = b;
          SlideListView.this.postInvalidate();
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
      }
      if (cancelled) return;
      // Background jobs requested with transparentBackground render on 0; normal jobs use the
      // placeholder colour.
      if (!transparentBackground) {
        backgroundColor = placeholderColor;
      }
      final Bitmap slideBitmap = SlideshowRenderer
        .renderSlideCancellable(
          context,
          slideshowDir,
          slideInfo.slide,
          slideLength,
          AspectRatio.fromId(editor.getAspectRatioId()),
          SlideshowRenderer.BackgroundImageVisibility.SHOW,
          SlideshowRenderer.FloatingImageVisibility.SHOW,
          SlideshowRenderer.AnimatedStickerVisibility.SHOW,
          SlideshowRenderer.TitleVisibility.DO_NOT_SHOW,
          backgroundColor,
          editor.getThemeColor(),
          true,
          new SlideshowRenderer.CancelTester() {
            @Override
            public boolean isCancelled() {
              return cancelled;
            }
          })
        .getBitmap();
      if (cancelled) return;
      bitmapInfo.bitmap = slideBitmap;
      if (slideBitmap != null) {
        // The thumbnail kept in SlideInfo is one eighth of the render in each dimension and
        // survives cache evictions.
        Bitmap tmp = Bitmap.createBitmap(MathF.roundHalfAway(slideBitmap.getWidth() * 0.125f),
            MathF.roundHalfAway(slideBitmap.getHeight() * 0.125f), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tmp);
        m.reset();
        m.postScale(0.125f, 0.125f);
        c.drawBitmap(slideBitmap, m, paint);

        slideInfo.thumbnail = tmp;
      }
      if (cancelled) return;
      if (slideInfo.slide.getTitle() == null || slideBitmap == null) {
        bitmapInfo.titleBitmap = null;
      } else {
        bitmapInfo.titleBitmap = SlideshowRenderer
          .renderTitleOnly(
            context,
            slideInfo.slide,
            slideBitmap.getWidth(),
            AspectRatio.fromId(editor.getAspectRatioId()),
            editor.getThemeColor());
      }
      // Cleared only after a completed run; cancelled runs were unlinked by cancel.
      slideInfo.creator = null;
      SlideListView.this.postInvalidate();
    }
  }

}
