/*
 * Shows a pop-up menu anchored at a point over the edited image, animates it open and closed, and
 * reports the option the user picks. show() works out sizes and a position clamped inside the
 * image rect, renders one icon-and-label tile per option, and records the open start time. The
 * view's draw pass calls draw(), which uses the open and close timestamps to grow a circle with a
 * rotating icon and then unfold a rounded rect into a row of tiles, invalidating the view until
 * the animation settles. onTouchEvent() ignores input while animating, tracks a pressed tile from
 * down to up, and passes the chosen option to the edit view before starting the close animation.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.lib.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlideEditImageContextMenu {
  private boolean visible = false;
  private float centerX;
  private float centerY;
  private float circleSize;
  private float strokeWidth;
  private List<Option> options = null;
  private int circleColor;
  private int menuBackgroundColor;
  private int selectedColor;
  private Bitmap centerBitmap;
  private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Matrix bitmapMatrix = new Matrix();
  private int menuWidth;
  private int menuHeight;
  private int menuLeft;
  private int menuTop;
  private int itemHeight;
  private int itemWidth;
  /**
   * Start time in milliseconds of the open animation, or 0 when not opening; draw() resets it once
   * progress reaches 1.
   */
  private long openStartTime;
  /**
   * Start time of the close animation, or 0 when not closing; while it is non-zero, startClosing()
   * ignores further calls.
   */
  private long closeStartTime;
  private RectF menuRect = new RectF();
  /**
   * Rendered tiles keyed by Option; Option does not override equals or hashCode, so lookups match
   * by object identity.
   */
  private Map<Option, Bitmap> bitmapCache = new HashMap<>();
  /**
   * Tile pressed between ACTION_DOWN and ACTION_UP, or -1 when none is pressed.
   */
  private int selectedIndex = -1;
  private SlideEditView editView;
  
  /**
   * An icon drawable resource and a label string resource; a labelResId of 0 draws the icon
   * without a label.
   */
  static class Option {
    int resourceId;
    int labelResId;
    
    Option(int resourceId, int labelResId) {
      this.resourceId = resourceId;
      this.labelResId = labelResId;
    }
  }
  
  public SlideEditImageContextMenu(SlideEditView editView) {
    this.editView = editView;
    textPaint.setColor(Color.WHITE);
  }
  
  private Context getContext() {
    return editView.getContext();
  }

  /**
   * Returns the cached tile, or renders one of itemWidth by itemHeight. The icon is centred
   * horizontally and offset from the top by the same amount; for example, a 144 px tile with a 96
   * px icon gives (144-96)/2 = 24. The label is drawn in 12 dp white text, centred horizontally
   * and top-aligned through TextHelper.
   */
  private Bitmap createOptionBitmap(Option o) {
    Bitmap bitmap = bitmapCache.get(o);
    if (bitmap != null) {
      return bitmap;
    }

    bitmap = Bitmap.createBitmap(itemWidth, itemHeight,
            Bitmap.Config.ARGB_8888);
    // The tile is cached before anything is drawn on it, but the canvas draws into this same
    // bitmap object, so the cached entry ends up complete.
    bitmapCache.put(o, bitmap);
    Canvas bitmapCanvas = new Canvas(bitmap);
    Context context = getContext();
    Bitmap optionBitmap = BitmapFactory.decodeResource(context.getResources(),
            o.resourceId);
    float left = (itemWidth-optionBitmap.getWidth())/2;
    bitmapCanvas.drawBitmap(optionBitmap, left, left, null);
    
    if (o.labelResId != 0) {
      String label = context.getResources().getString(o.labelResId);
      int textSize = (int) UnitsHelper.dpToPx(getContext(), 12);
      
      textPaint.setTextSize(textSize);
      bitmapCanvas.drawText(label, TextHelper.getTextX(0, itemWidth, TextHelper.HAlign.CENTER, textPaint, label), TextHelper.getTextY(itemWidth, itemHeight, TextHelper.VAlign.TOP, textPaint), textPaint);
    }
    return bitmap;
  }
  
  private void invalidateView() {
    editView.invalidate();
  }

  /**
   * Hides the menu at once with no close animation and clears both timestamps.
   */
  void hide() {
    if (visible) {
      visible = false;
      closeStartTime = 0;
      openStartTime = 0;
    }
    invalidateView();
  }

  /**
   * Progress runs from 0 to 1 over 240 ms while opening, from 1 to 0 over 160 ms while closing,
   * and stays at 1 when idle. At or below 0.45 the circle phase is drawn, above it the menu phase.
   * For example, 120 ms after opening the progress is 0.5, which is the menu phase at
   * (0.5-0.45)/0.55 ≈ 9 % of its range.
   */
  void draw(Canvas canvas) {
    if (!visible) {
      return;
    }
    float animationProgress = 1.0f;
    float menuRadius = circleSize*0.5f;
    if (openStartTime != 0) {
      int millisSinceOpen = (int) (System.currentTimeMillis()-openStartTime);
      int circleAnimationMillis = 240;
      
      animationProgress = Range2F.remap(0, circleAnimationMillis, millisSinceOpen, 0, 1);
      animationProgress = Range2F.clampFloat(animationProgress, 0, 1);
      if (animationProgress == 1) {
        openStartTime = 0;
        closeStartTime = 0;
      }
      invalidateView();
    } else if (closeStartTime != 0) {
      int millisSinceClose = (int) (System.currentTimeMillis()-closeStartTime);
      int circleAnimationMillis = 160;
      
      animationProgress = Range2F.remap(0, circleAnimationMillis, millisSinceClose, 1, 0);
      animationProgress = Range2F.clampFloat(animationProgress, 0, 1);
      if (animationProgress == 0) {
        openStartTime = 0;
        closeStartTime = 0;
        visible = false;
      }
      invalidateView();
      // While closing, the circle phase shrinks the circle from full size at progress 0.45 to zero
      // at 0. While opening, menuRadius stays at half of circleSize, so the circle appears at full
      // size at once.
      menuRadius = 0;
    }
    
    float openPhaseLimit = 0.45f;
    
    if (animationProgress <= openPhaseLimit) {
      //circle + image growth
      circlePaint.setColor(circleColor);
      circlePaint.setStyle(Paint.Style.FILL);
      
      float circleRadius = Range2F.remap(0, openPhaseLimit, animationProgress, menuRadius, circleSize*0.5f);
      
      canvas.drawCircle(centerX, centerY, circleRadius, circlePaint);
    
      // The icon is drawn only while the circle is at full radius, and rotates from 0 to 90
      // degrees across the phase; progress 0.225 gives 45 degrees.
      if (circleRadius >= circleSize*0.5f) {
        //draw image
        float rotation = Range2F.remap(0, openPhaseLimit, animationProgress, 0, 90);
        bitmapMatrix.reset();
        // The order matters: move the bitmap centre to the origin, rotate there, then move it to
        // the anchor. Any other order would rotate the bitmap about its corner.
        bitmapMatrix.postTranslate(-centerBitmap.getWidth()/2, -centerBitmap.getHeight()/2);
        bitmapMatrix.postRotate(rotation);
        bitmapMatrix.postTranslate(centerX, centerY);
        if (centerBitmap != null) {
          canvas.drawBitmap(centerBitmap, bitmapMatrix, null);
        }
      }
    } else {
      //menu unfold
      float menuPhaseLimit = 1.0f;
      
      // The rect interpolates from the circle's bounding square to the final menu bounds while the
      // corner radius shrinks from half the circle to 0. Height follows width until it is capped
      // at menuHeight. For example, with circleSize 144 and menuWidth 432, progress 0.725 gives a
      // width of 288.
      menuRadius = Range2F.remap(openPhaseLimit, menuPhaseLimit, animationProgress, circleSize*0.5f, 0);
      float menuWidthForStep = Range2F.remap(openPhaseLimit, menuPhaseLimit, animationProgress, circleSize, menuWidth);
      float menuHeightForProgress = Math.min(menuWidthForStep, menuHeight);
      menuRect.left = Range2F.remap(openPhaseLimit, menuPhaseLimit, animationProgress, centerX-circleSize/2, menuLeft);
      menuRect.right = menuRect.left+menuWidthForStep;
      
      menuRect.top = Range2F.remap(openPhaseLimit, menuPhaseLimit, animationProgress, centerY-circleSize/2, menuTop);
      menuRect.bottom = menuRect.top+menuHeightForProgress;
      
      circlePaint.setColor(menuBackgroundColor);
      circlePaint.setStyle(Paint.Style.FILL);
      circlePaint.setStrokeWidth(0);
      canvas.drawRoundRect(menuRect, menuRadius, menuRadius, circlePaint);

      // Tiles appear only at full progress, laid out left to right. A pressed tile's highlight is
      // filled first so its icon is drawn on top.
      if (animationProgress == 1.0f) {
        int itemLeft = menuLeft;
        int itemRight = menuLeft+itemWidth;
        int itemTop = menuTop;
        int itemBottom = itemTop+itemHeight;
        for (int i = 0; i < options.size(); i++) {
          Option o = options.get(i);
          
          if (i == selectedIndex) {
            circlePaint.setColor(selectedColor);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setStrokeWidth(0);
            canvas.drawRect(itemLeft, itemTop, itemRight, itemBottom, circlePaint);
          }
          
          Bitmap optionImage = createOptionBitmap(o);
          if (optionImage != null) {
            canvas.drawBitmap(optionImage, itemLeft, itemTop, null);
          }
          
          itemLeft += itemWidth;
          itemRight += itemWidth;
        }
      }      
      
      // The outline stroke width interpolates toward strokeWidth. menuRect is inset by half the
      // stroke because Android centres strokes on the path, which keeps the outline inside the
      // fill. The rect is recomputed every frame, so changing it here is harmless.
      circlePaint.setColor(circleColor);
      circlePaint.setStyle(Paint.Style.STROKE);
      float strokeWidthForProgress = Range2F.remap(openPhaseLimit, menuPhaseLimit, animationProgress, menuRadius, strokeWidth);
      circlePaint.setStrokeWidth(strokeWidthForProgress);
      float margin = strokeWidthForProgress * 0.5f;
      menuRect.left+=margin;
      menuRect.right -=margin;
      menuRect.top += margin;
      menuRect.bottom -=margin;
      canvas.drawRoundRect(menuRect, menuRadius, menuRadius, circlePaint);
    }
  }

  boolean isVisible() {
    return visible;
  }

  /**
   * Returns true when the event is consumed; it returns false while hidden or during either
   * animation.
   */
  public boolean onTouchEvent(MotionEvent event) {
    if (!visible) {
      return false;
    }
    if (openStartTime != 0 || closeStartTime != 0) {
      //no events during animations
      return false;
    }
    
    int action = event.getActionMasked();
    float x = event.getX();
    float y = event.getY();
    
    if (action == MotionEvent.ACTION_DOWN) {
      // A press outside the menu, with its edges counting as outside, starts the close animation
      // and leaves the event unconsumed.
      if (x <= menuLeft || y <= menuTop || x >= (menuLeft+menuWidth) || y>= (menuTop+menuHeight)) {
        startClosing();
        return false;
      }
      // The tile index comes from the x offset; for example, an itemWidth of 144 and an offset of
      // 300 select index 2. Out-of-range indices become -1.
      selectedIndex = (int) ((x-menuLeft)/itemWidth);
      if (selectedIndex < 0 || selectedIndex >= options.size()) {
        selectedIndex = -1;
      }
      invalidateView();
      return true;
    } else if (action == MotionEvent.ACTION_UP && selectedIndex >=0) {
      // Releasing outside the menu drops the selection without choosing an option.
      if (x < menuLeft || y < menuTop || x > (menuLeft+menuWidth) || y> (menuTop+menuHeight)) {
        selectedIndex = -1;
        invalidateView();
        return true;
      }
      
      // The option fires only when the finger is lifted over the same tile it pressed: click
      // sound, callback, then close.
      if (((int) ((x-menuLeft)/itemWidth)) == selectedIndex) {
        editView.playSoundEffect(SoundEffectConstants.CLICK);
        editView.onContextOption(options.get(selectedIndex));
        startClosing();
      }
      selectedIndex = -1;
      invalidateView();
      return true;
    } else if (action == MotionEvent.ACTION_CANCEL) {
      selectedIndex = -1;
      invalidateView();
      return true;
    }
    return false;
  }

  /**
   * Clearing openStartTime means the close animation always starts from progress 1, even if the
   * menu was still opening.
   */
  void startClosing() {
    if (closeStartTime != 0) {
      return;
    }
    closeStartTime = System.currentTimeMillis();
    openStartTime = 0;
    invalidateView();
  }

  /**
   * Resets the state and computes the geometry; draw() and onTouchEvent() depend on the options
   * and sizes set here. The circle and tile width are 48 dp and the tile height is 64 dp.
   */
  void show(float centerX, float centerY, Bitmap icon, List<Option> options) {
    visible = true;
    this.centerX = centerX;
    this.centerY = centerY;
    this.centerBitmap = icon;
    this.options = options;
    selectedIndex = -1;
    
    circleSize = UnitsHelper.dpToPx(getContext(), 48);
    strokeWidth = UnitsHelper.dpToPx(getContext(), 1);
    itemWidth = (int) UnitsHelper.dpToPx(getContext(), 48);
    itemHeight = (int) UnitsHelper.dpToPx(getContext(), 64);
    
    Resources resources = getContext().getResources();
    circleColor = resources.getColor(R.color.context_menu_circle);
    menuBackgroundColor = 0xFF333333;
    selectedColor = 0xFF555555;

    
    // The menu is a single row with one tile per option.
    menuWidth = options.size() * itemWidth;
    menuHeight = itemHeight;
    
    Rect imageRect = editView.getImageRect();

    // An anchor in the left half of the image aligns the menu's left edge with the circle's left
    // edge so it extends right; otherwise the right edges align. The vertical case works the same
    // way with top and bottom.
    if (centerX < imageRect.centerX()) {
      //open right
      menuLeft = (int) (centerX-circleSize/2);
    } else {
      //open left
      menuLeft = (int) (centerX+circleSize/2-menuWidth);
    }
    if (centerY < imageRect.centerY()) {
      //open down
      menuTop = (int) (centerY-circleSize/2);
    } else {
      //open up
      menuTop = (int) (centerY+circleSize/2-menuHeight);
    }

    int margin = (int) UnitsHelper.dpToPx(getContext(), 12);
    // Clamps the position between the image edges inset by a 12 dp margin and reduced by the menu
    // size.
    menuLeft = Range2F.clampInt(menuLeft, imageRect.left+margin, imageRect.right-menuWidth-margin);
    menuTop = Range2F.clampInt(menuTop, imageRect.top+margin, imageRect.bottom-menuHeight-margin);

    // Renders every tile into the cache before the first menu frame needs it.
    for (Option o : options) {
      createOptionBitmap(o);
    }
    
    // A non-zero openStartTime starts the open animation, and invalidating schedules the first
    // frame.
    openStartTime = System.currentTimeMillis();
    closeStartTime = 0;
    invalidateView();
  }
}
