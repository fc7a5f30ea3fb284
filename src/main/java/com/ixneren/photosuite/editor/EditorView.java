/*
 * Shows an image that the active plugin draws, placed by a screen centre point and a scale.
 * Touches go to color picking when it is on, otherwise to a GestureDetector whose drag and scale
 * callbacks move the image and clamp it back into bounds. setImageTransform keeps
 * imageOnScreenMapping and its inverse in step, and updatePlugin tells the plugin afterward.
 * Document, frame and toolbar access go through the controller given to setController, which must
 * be set before those members run. getActivePlugin is protected and returns null here, so every
 * member that dereferences its result needs a subclass that returns a plugin.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;
import com.ixneren.photosuite.editor.model.Document;
import com.ixneren.photosuite.editor.plugin.Plugin;
import com.ixneren.photosuite.editor.plugin.PluginManager;
import com.ixneren.photosuite.editor.ui.GestureDetector;

/**
 * A view that edits an image with a plugin
 */
public class EditorView extends View implements GestureDetector.OnGestureListener {
  
  //matrices
  private Matrix imageOnScreenMapping = new Matrix();
  /**
   * The inverse of imageOnScreenMapping, kept in step by setImageTransform; it maps screen points
   * back to bitmap pixels.
   */
  private Matrix screenToBitmapMapping = new Matrix();
  private Matrix tempMatrix = new Matrix();
  private float[] tempFloats = new float[2];
  private int[] tempInts = new int[2];

  //Image placement, screen position
  private float imageCenterX;
  /**
   * Screen coordinates of the image centre. onSizeChanged resets them to the middle of the view,
   * and onDrag shifts them.
   */
  private float imageCenterY;
  /**
   * Screen pixels per bitmap pixel. It also scales the brush circle in getBrushSizeForScreen.
   */
  private float imageScale = 1;

  //image animations
  private ImagePositionAnimation imageAnimation = null;

  //painting
  private Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private Paint beforeImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  /**
   * Draws the brush-size circle. Apart from antialiasing it keeps the default Paint settings,
   * which fill the shape.
   */
  private Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Last position stored by updateDrag. In drag mode, ACTION_MOVE only updates when the pointer
   * has moved more than 1 px from it on either axis.
   */
  private float touchDownX;
  private float touchDownY;

  private int brushSize = 20;
  private boolean showBrushSize = false;
  private long brushSizeHideTime = 0;

  private boolean showBeforeImage = false;

  //tip display
  private String tip = null;
  /**
   * A negative coordinate means the tip is centred on that axis in onDraw.
   */
  private PointF tipPosition = new PointF();

  private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private boolean tipPending;
  private Runnable refreshRunnable;


  //true when the user is picking a color from the image
  private boolean colorPicking = false;
  //the bitmap to pick a color from
  private Bitmap colorPickBitmap;
  //the offset of the pixel to pick within the bitmap
  private int colorPickOffset;
  private int colorPickRadius;

  //gesture handling
  private GestureDetector gestureDetector;
  private boolean dragging = false;
  private float touchSlop;
  private int minTapSize;

  //paints
  private Paint overlayPaint = null;
  private Paint brushPaint = null;

  //after image change timestamp.
  private long lastChangeTime = 0;

  //undos
  private UndoManager undoManager;
  private boolean drawImage = true;
  
  private Rect imageScreenRect = new Rect();
  private Rect imageBitmapRect = new Rect();
  
  private Bitmap imageBitmap = null;
  
  private Bitmap beforeImage;
  
  //overlay frame
  private String frameId = null;

  private EditorViewController controller;

  private boolean fadingIn = true;
  private long fadeStartTime = 0;
  /**
   * Fade length in milliseconds. A fadeStartTime of 0 means no fade is running.
   */
  private final static int FADE_DURATION = 180;
  
  public EditorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    new Handler();
    refreshRunnable = new Runnable() {
      @Override
      public void run() {
        refreshController();
        tipPending = true;
      }
    };

    initView(context);
    
  }

  /**
   * Throws ClassCastException if the hosting context does not implement
   * EditorFragmentContainerActivity.
   */
  private EditorFragmentContainerActivity getActivity() {
    return (EditorFragmentContainerActivity)getContext();
  }

  /**
   * Brush diameter in screen pixels. A brushSize of 20 at scale 1.5 gives 30, and onDraw halves
   * that to a radius of 15.
   */
  private float getBrushSizeForScreen() {
    return brushSize * imageScale;
  }

  /**
   * Rebuilds the color from its red, green and blue parts, which drops alpha. For example
   * 0x80FF0000 becomes the opaque 0xFFFF0000.
   */
  private int getColorPickerSelectedColor() {
    int colorPickerSelectedColor = colorPickBitmap.getPixel(colorPickOffset, colorPickOffset);
    
    return Color.rgb(Color.red(colorPickerSelectedColor), Color.green(colorPickerSelectedColor), Color.blue(colorPickerSelectedColor));
  }

  private void initView(Context context) {
    gestureDetector = new GestureDetector(context, this);
    minTapSize = (int)UnitsHelper.dpToPx(context, 96);
    touchSlop = UnitsHelper.dpToPx(context, 2);

    tipPaint.setTextSize(UnitsHelper.dpToPx(context, 24));
    tipPaint.setColor(Color.WHITE);
    shadowPaint.setStyle(Paint.Style.FILL);
    // Semi-transparent black, drawn as the background box behind the tip text.
    shadowPaint.setColor(0x80000000);
  }

  public int getBrushSize() {
    return brushSize;
  }
  
  public Document getDocument(){
    return controller.getDocument();
  }
  
  public String getDocumentId() {
    return controller.getDocumentId();
  }

  public String getFrameId() {
    return controller.getDocument().getFrameId();
  }  
  
  public Bitmap getImageBitmap() {
    return getActivePlugin().getBitmap();
  }

  public int getImageBitmapHeight() {
    return getActivePlugin().getBitmapHeight();
  }

  public int getImageBitmapWidth() {
    return getActivePlugin().getBitmapWidth();
  }
  
  public Matrix getImageOnScreenMapping() {
    return imageOnScreenMapping;
  }

  protected Plugin getActivePlugin() {
    return null;
  }
  
  public float getImageScale() {
    return imageScale;
  }

  public float getImageScreenCenterX() {
    return imageCenterX;
  }

  public float getImageScreenCenterY() {
    return imageCenterY;
  }

  public float getImageScreenHeight() {
    return getActivePlugin().getImageScreenHeight();
  }

  public float getImageScreenWidth() {
    return getActivePlugin().getImageScreenWidth();
  }

  public int getScreenHeight() {
    return getHeight();
  }
  
  public Matrix getScreenToBitmapMapping() {
    return screenToBitmapMapping;
  }
  
  public int getScreenWidth() {
    return getWidth();
  }
  
  public View getSecondaryToolbarAndShadowContainer() {
    return controller.getSecondaryToolbarAndShadowContainer();
  }

  public ViewGroup getSecondaryToolbarContainer() {
    return controller.getSecondaryToolbarContainer();
  }

  public View getView() {
    return this;
  }
  
  public UndoManager getUndoManager() {
    return undoManager;
  }
  
  public void setImagePosition(float centerX, float centerY, float scale) {
    setImagePositionAnimated(centerX, centerY, scale, null);
  }
  
  /**
   * Builds an animation from the current centre and scale to the targets. It does not change those
   * fields itself, and it replaces any earlier animation object.
   */
  public void setImagePositionAnimated(float centerX, float centerY, float scale, ImagePositionAnimation.AnimationListener listener) {
    // nothing to move before an image is set
    if (getImageBitmap() == null) {
      return;
    }

    imageAnimation = new ImagePositionAnimation(this,
                                                imageCenterX,
                                                imageCenterY,
                                                imageScale,
                                                centerX,
                                                centerY,
                                                scale, listener);
    invalidate();
  }
  
  void setUndoManager(UndoManager undoManager) {
  }

  /**
   * Only starts a reposition when clamping actually changed the centre, so an image already in
   * bounds triggers no animation.
   */
  public void keepImageInBounds() {
    float newImageCenterX = clampX(imageCenterX, imageScale);
    float newImageCenterY = clampY(imageCenterY, imageScale);

    if (newImageCenterX!=imageCenterX || newImageCenterY!=imageCenterY) {
      setImagePosition(newImageCenterX, newImageCenterY, imageScale);
    }
  }

  public void endDrag() {
    dragging = false;
  }

  public void refreshController() {
    controller.refresh();
  }
  
  /**
   * A null or empty tip clears any shown tip. Repeating the same text is ignored even when x and y
   * differ, so the tip does not move.
   */
  public void showTip(String tip, float x, float y) {
    if (tip==null || tip.length()==0) {
      if (this.tip!=null) {
        this.tip = null;
        invalidate();
      }
    } else {
      if (this.tip==null || !this.tip.equals(tip)) {
        this.tip = tip;
        tipPosition.set(x, y);
        invalidate();
      }
    }
  }
  
  void setBeforeImage(Bitmap bitmap) {
    beforeImage = bitmap;
  }

  void setBeforeFrameId(String frameId) {
  }

  /**
   * Redraws only while the brush circle is visible.
   */
  public void setBrushSize(int brushSize) {
    this.brushSize = brushSize;
    if (showBrushSize) {
      invalidate();
    }
  }

  void setController(EditorViewController controller) {
    this.controller = controller;
  }

  public void setFrameId(String frameId) {
    controller.getDocument().setFrameId(frameId);
    invalidate();
  }
  
  public void setImageBitmap(Bitmap bitmap) {
    getActivePlugin().setBitmap(Bitmap.createBitmap(bitmap));
    invalidate();
  }

  public void setImageChangedDuringPlugin(boolean imageChangedDuringPlugin) {
    getActivePlugin().setImageChangedDuringPlugin(imageChangedDuringPlugin);
  }
  
  void setImageManager(ImageManager imageManager) {
  }
  
  void setPluginManager(PluginManager pluginManager) {
  }
  

  void setShowBeforeImage(boolean show) {
    showBeforeImage = show;    
    invalidate();
  }

  /**
   * Acts only on a real change. Hiding the circle also records the time it was hidden.
   */
  public void setShowBrushSize(boolean showBrushSize) {
    if (showBrushSize!=this.showBrushSize) {
      this.showBrushSize = showBrushSize;
      if (!showBrushSize) {
        //remembering when the brush size was hidden
        brushSizeHideTime = System.currentTimeMillis();
      }
      invalidate();
    }
  }

  public void setTip(String tip) {
    // Passing -1 for both coordinates centres the tip in the view.
    showTip(tip, -1, -1);
  }

  /**
   * Clamps the centre to a range that keeps the image covering the view when it is wider, or fully
   * inside the view when it is narrower. For example, a 1000 px bitmap at scale 1 in a 600 px view
   * gives halfWidth 500, so x is held in [100, 500]; an x of 50 becomes 100, which puts the right
   * edge exactly at 600. A 200 px bitmap in the same view also gives [100, 500].
   */
  private float clampX(float x, float scale) {
    float halfWidth = getImageBitmapWidth() * scale / 2;
    return Math.min(Math.max(halfWidth, getWidth() - halfWidth), Math.max(Math.min(halfWidth, getWidth() - halfWidth), x));
  }

  private float clampY(float y, float scale) {
    float halfHeight = getImageBitmapHeight() * scale / 2;
    return Math.min(Math.max(halfHeight, getHeight() - halfHeight), Math.max(Math.min(halfHeight, getHeight() - halfHeight), y));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    int canvasWidth = getWidth();
    int canvasHeight = getHeight();

    if (canvasWidth==0 || canvasHeight==0) {
      return;
    }

    final long now = System.currentTimeMillis();

    boolean isFadingIn = fadingIn;

    // While a fade runs, each draw requests another frame until 180 ms have passed, and then
    // fadeStartTime goes back to 0.
    if (fadeStartTime!=0) {
      final int timeSinceFadeStart = (int) (now - fadeStartTime);

      boolean fadeDone = timeSinceFadeStart>=FADE_DURATION;


      if (!fadeDone) {
        if (isFadingIn) {
          Range2F.remap(0, FADE_DURATION, timeSinceFadeStart, 0, 1);
        } else {
          Range2F.remap(0, FADE_DURATION, timeSinceFadeStart, 1, 0);
        }

        invalidate();
      } else {
        fadeStartTime = 0;
      }
    }

    // The plugin's on-screen size placed around the current centre.
    float top = imageCenterY - getImageScreenHeight() / 2;
    float left = imageCenterX - getImageScreenWidth() / 2;
    float right = imageCenterX + getImageScreenWidth() / 2;
    float bottom = imageCenterY + getImageScreenHeight() / 2;

    final Plugin plugin = getActivePlugin();    
    
    if (drawImage) {
      plugin.drawPluginImage(canvas, this, left, top, right, bottom);
      // Only right and bottom are set, so the bitmap rect keeps left and top at 0.
      imageBitmapRect.right = plugin.getBitmapWidth();
      imageBitmapRect.bottom = plugin.getBitmapHeight();   
      // Rounded outward, so the before image covers the whole plugin area. For example, left 10.4
      // becomes 10 and right 309.6 becomes 310.
      imageScreenRect.left = (int)Math.floor(left);
      imageScreenRect.top = (int)Math.floor(top);
      imageScreenRect.right = (int)Math.ceil(right);
      imageScreenRect.bottom = (int)Math.ceil(bottom);
      if (showBeforeImage && beforeImage!=null) {
        canvas.drawBitmap(beforeImage, null, imageScreenRect, beforeImagePaint);
      }
    } 

    if (showBrushSize) {
      // The circle is centred in the view, not at the touch point.
      canvas.drawCircle(canvasWidth / 2f, canvasHeight / 2f, getBrushSizeForScreen() / 2, shapePaint);
    }

    if (tip!=null) {
      float tipWidth = tipPaint.measureText(tip);
      Paint.FontMetrics metrics = tipPaint.getFontMetrics();
      float tipX = tipPosition.x<0 ? (canvasWidth - tipWidth) / 2 : tipPosition.x;
      // Centres the text box vertically. With a height of 1000, ascent -22 and descent 6, the
      // baseline is (1000 + 22 - 6) / 2 = 508, so the box spans 486 to 514 around 500.
      float tipY = tipPosition.y<0 ? (canvasHeight - metrics.ascent - metrics.descent) / 2 : tipPosition.y;
      canvas.drawRect(tipX, tipY + metrics.ascent, tipX + tipWidth, tipY + metrics.descent, shadowPaint);
      canvas.drawText(tip, tipX, tipY, tipPaint);
    }
  }
  
  @Override
  public void onDrag(GestureDetector detector, float xChange, float yChange) {
    // The compound assignments update the stored centre before the mapping is rebuilt; the deltas
    // are in screen pixels.
    setImageTransform(imageCenterX += xChange, imageCenterY += yChange, imageScale);
    updatePlugin();
    invalidate();
  }


  @Override
  public void onDragEnd(GestureDetector detector) {
    // Clamping may start a reposition animation, and the plugin is notified either way.
    keepImageInBounds();
    updatePlugin();
  }
  
  @Override
  public void onGestureBegin(GestureDetector detector, float x, float y) {
  }


  @Override
  public boolean onInterceptTouch(GestureDetector detector, MotionEvent event) {
    getActivePlugin();
    return false;
  }


  @Override
  public void onScale(GestureDetector detector, float scale, float focusX,
                      float focusY, float angle) {
    // Scaling is handed to the plugin; this view's imageScale is not changed here.
    getActivePlugin().onScale(scale, focusX, focusY, angle);
    invalidate();
  }


  @Override
  public void onScaleBegin(GestureDetector detector) {
  }


  @Override
  public void onScaleEnd(GestureDetector detector) {
    keepImageInBounds();
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    if (w==0 || h==0) {
      return;
    }

    // Integer division, so a width of 1081 gives a centre of 540.
    imageCenterX = w / 2;
    imageCenterY = h / 2;
    
    final Plugin plugin = getActivePlugin();    
    
    // Before a plugin exists, only the centre is stored and the mapping is left unbuilt.
    if (plugin!=null) { 
      setImageTransform(imageCenterX, imageCenterY, imageScale);
      updatePlugin();
      invalidate();
    }
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    
    // Without a detector, events are still consumed.
    if (gestureDetector==null) {
      return true;
    }
    
    final int action = event.getActionMasked();
    
    final float touchX = event.getX();
    final float touchY = event.getY();
    
    getActivePlugin();
    
    if (dragging) {
      
      // ACTION_DOWN has no break, so it also runs the MOVE check. updateDrag has just stored the
      // same point, so that check fails. The event then goes on to the color-picking or gesture
      // handling below.
      switch (action) {
      case MotionEvent.ACTION_DOWN:
        updateDrag(touchX, touchY, true);
        invalidate();
        
      case MotionEvent.ACTION_MOVE:
        if (MathF.abs(touchDownX-touchX)>1 || MathF.abs(touchDownY-touchY)>1) {
          updateDrag(touchX, touchY, false);
          invalidate();
        }
        break;
        
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        endDrag();
        invalidate();
        break;
      }  
    }
    
    if (colorPicking) {
      getColorPickerSelectedColor();
      // While picking, events skip the gesture detector. DOWN clears the tip and falls through to
      // the MOVE redraw, and UP or CANCEL ends picking.
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          setTip(null);
          invalidate();
  
        case MotionEvent.ACTION_MOVE:
          invalidate();
          break;
  
        case MotionEvent.ACTION_UP:
          colorPicking = false;
          invalidate();
          break;
  
        case MotionEvent.ACTION_CANCEL:
          colorPicking = false;
          invalidate();
          break;
      }
    } else {
      gestureDetector.onTouchEvent(event);
    }

    // Always returns true so the view keeps getting the rest of the gesture.
    return true;
  }
  
  private void updateDrag(float touchX, float touchY, boolean fromTouch) {
    touchDownX = touchX;
    touchDownY = touchY;
    if (colorPickRadius < colorPickOffset) {
      getActivePlugin();
    }
  }

  private void updatePlugin() {
    final Plugin plugin = getActivePlugin();
    if (plugin!=null) {
      plugin.onImageMappingUpdated();
    }
  }

  /**
   * Maps the bitmap centre to (centerX, centerY). For a 1000x800 bitmap at scale 0.5 centred at
   * (540, 960), pixel (0, 0) goes to (-500, -400), then (-250, -200), then (290, 760). If scale is
   * 0 the matrix cannot be inverted, and Matrix.invert leaves screenToBitmapMapping as it was.
   */
  public void setImageTransform(float centerX, float centerY, float scale) {    
    imageOnScreenMapping.reset();
    imageOnScreenMapping.postTranslate(-getImageBitmapWidth() / 2f, -getImageBitmapHeight() / 2f);
    imageOnScreenMapping.postScale(scale, scale);
    imageOnScreenMapping.postTranslate(centerX, centerY);
    imageOnScreenMapping.invert(screenToBitmapMapping);
  }
}
