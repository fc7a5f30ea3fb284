/*
 * A View that shows a bitmap with drag-to-pan and pinch-to-zoom from a GestureDetector, plus a 200
 * ms animated move to a target focus and scale. Its state is scale and focus, the bitmap pixel
 * shown at the view centre. buildMatrix turns that state into the drawing matrix. Every gesture
 * and animation frame runs clampFocus, which keeps scale at or above fit and stops a zoomed image
 * from leaving gaps at its edges. Touch events can be mirrored to a second view so both move
 * together.
 */
package com.ixneren.photosuite.games.diffgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;
import com.ixneren.photosuite.editor.ui.GestureDetector;

public class TouchImageView extends View 
implements GestureDetector.OnGestureListener{
  
  private Bitmap bitmap;
  /**
   * View pixels per bitmap pixel. It stays 0 until resetView runs with a bitmap and a non-zero
   * size.
   */
  private float scale;
  private float focusX, focusY;
  private Paint paint;
  private Matrix drawMatrix;
  private GestureDetector gestureDetector;
  /**
   * Multiple of the fit scale, not an absolute scale.
   */
  private float maxScale;
  private float[] corners;
  private Matrix transformMatrix;
  private TouchImageView syncedView;

  /**
   * Zero means no animation is running. Gestures set it to zero to stop one.
   */
  private long animStartTime;
  private float startScale, endScale;
  private float startFocusX, endFocusX;
  private float startFocusY, endFocusY;
  
  
  public TouchImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    drawMatrix= new Matrix();
    maxScale = 2.5f;
    bitmap = null;
    scale = 0;
    corners = new float[4];
    paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    transformMatrix = new Matrix();
    animStartTime = 0;

    init(context);
  }

  private void init(Context context) {
    gestureDetector = new GestureDetector(context, this);    
  }
  
  private void clampFocus() {
    float scaleFit = getScaleFit();
    
    // At or below fit scale, the view snaps to fit and centres. The integer division rounds odd
    // sizes down.
    if (scale <= scaleFit) {
      scale = scaleFit;
      
      focusX = bitmap.getWidth() / 2;
      focusY = bitmap.getHeight() / 2;
    } else {
      // Check bounds

      buildMatrix(drawMatrix);

      corners[0] = 0;
      corners[1] = 0;
      corners[2] = bitmap.getWidth();
      corners[3] = bitmap.getHeight();
      drawMatrix.mapPoints(corners);
      
      float cleft = corners[0];
      float ctop = corners[1];
      float cright = corners[2];
      float cbottom = corners[3];
      
      // Per axis: if the scaled image is narrower than the view, centre it. Otherwise, if an edge
      // has moved inside the view, move focus by that gap in bitmap pixels. At scale 2 with cleft
      // 40, focusX grows by 20, putting the left edge at 0.
      if (cright - cleft < getWidth()) {
        // Scaled image too small to adjust
        focusX = bitmap.getWidth() / 2;
      } else if (cleft > 0) {
        focusX += cleft / scale;
      } else if (cright < getWidth()) {
        focusX -= (getWidth() - cright) / scale;
      }

      if (cbottom - ctop < getHeight()) {
        // Scaled image too small to adjust
        focusY = bitmap.getHeight() / 2;
      } else if (ctop > 0) {
        focusY += ctop / scale;
      } else if (cbottom < getHeight()) {
        focusY -= (getHeight() - cbottom) / scale;
      }
    }
  }
  
  private void buildMatrix(Matrix m) {
    m.reset();

    // Post-concatenation maps a bitmap point p to (p - focus) * scale + view centre. With focus
    // (400,300), scale 2 and a 1080x1920 view, (400,300) lands at (540,960).
    m.postTranslate(-focusX, -focusY);
    m.postScale(scale, scale);
    m.postTranslate(getWidth() / 2, getHeight() / 2);
  }
  
  @Override
  public void onDrag(GestureDetector gestureDetector, float dx, float dy) {
    if (bitmap == null) {
      return;
    }

    animStartTime = 0;

    // The drag in view pixels becomes bitmap pixels by dividing by scale. Subtracting it makes the
    // content follow the finger.
    focusX -= dx / scale;
    focusY -= dy / scale;

    clampFocus();

    invalidate();
  }

  @Override
  public void onScale(GestureDetector gestureDetector, float zoomAmount, float pinchFocusX, float pinchFocusY,
      float angle) {
    if (bitmap == null) {
      return;
    }
    
    animStartTime = 0;

    scale *= zoomAmount;
    
    float scaleFit = getScaleFit();    
    // With the default maxScale 2.5 and a fit of 0.5, scale stays within [0.5, 1.25].
    scale = Range2F.clampFloat(scale, scaleFit, maxScale * scaleFit);

    clampFocus();

    invalidate();
  }
  
  @Override
  public void onScaleBegin(GestureDetector gestureDetector) {
  }

  @Override
  public void onScaleEnd(GestureDetector gestureDetector) {
  }

  @Override
  public void onDragEnd(GestureDetector gestureDetector) {
  }
  
  @Override
  public void onGestureBegin(GestureDetector gestureDetector, float x, float y) {
  }
  @Override
  public boolean onInterceptTouch(GestureDetector gestureDetector, MotionEvent event) {
    return false;
  }
  
  public Bitmap getBitmap() {
    return bitmap;
  }

  /**
   * The matrix mapping bitmap coordinates to view coordinates.
   */
  Matrix getImageMatrix() {
    // Rebuilds and returns one shared Matrix, so callers must not keep it across state changes.
    buildMatrix(transformMatrix);
    return transformMatrix;
  }
  
  float getScaleFit() {
    // Fit is the smaller of the two axis ratios, so the whole bitmap is visible. It requires a
    // non-null bitmap.
    float x = (float)getWidth() / bitmap.getWidth();
    float y = (float)getHeight() / bitmap.getHeight();
    return MathF.minNaN(x, y);
  }

  public void resetView() {
    // Without a bitmap or a laid-out size there is no fit scale to use. onSizeChanged repeats the
    // reset once the size is known.
    if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
      return;
    }

    scale = getScaleFit();
    focusX = bitmap.getWidth() / 2;
    focusY = bitmap.getHeight() / 2;

    invalidate();
  }
  
  public void forwardTouchEvent(MotionEvent event) {
    gestureDetector.onTouchEvent(event);
  }
  
  /**
   * Focus arguments are fractions of the bitmap size. The scale argument is relative to fit scale.
   */
  public void animateTo(float relFocusX, float relFocusY, float relToFitScale) {
    startScale = scale;
    endScale = relToFitScale * getScaleFit();
    
    startFocusX = focusX;
    startFocusY = focusY;
   
    endFocusX = relFocusX * bitmap.getWidth();
    endFocusY = relFocusY * bitmap.getHeight();
    
    animStartTime = System.currentTimeMillis();
    
    invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (bitmap != null) {
      if (animStartTime != 0) {
        int t = (int)(System.currentTimeMillis() - animStartTime); 
        
        // Linear interpolation over 200 ms: at 100 ms u is 0.5, so scale and focus sit halfway.
        // Each frame invalidates again until u reaches 1, then clears animStartTime.
        float u = t / 200f;
        if (u >= 1) {
          u = 1;
          animStartTime = 0;
        } else {
          invalidate();
        }
        
        scale = Range2F.remap(0, 1, u, startScale, endScale);
        focusX = Range2F.remap(0, 1, u, startFocusX, endFocusX);
        focusY = Range2F.remap(0, 1, u, startFocusY, endFocusY);
        
        // Clamping each frame keeps intermediate states in bounds. An end scale below fit snaps to
        // fit.
        clampFocus();
        
      }
      buildMatrix(drawMatrix);
      canvas.drawBitmap(bitmap, drawMatrix, paint);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (bitmap != null && w != 0 && h != 0) {
      resetView();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (syncedView != null) {
      // The synced view handles the event through forwardTouchEvent, which does not forward again,
      // so two views synced to each other do not loop.
      syncedView.forwardTouchEvent(event);
    }
    return gestureDetector.onTouchEvent(event);
  }
  
  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    
    // If the view is not laid out yet, this reset does nothing and onSizeChanged applies it later.
    resetView(); 
  }
  
  public void setMaxScale(float maxScale) {
    this.maxScale = maxScale;
  }
  
  public void setSynchronizedView(TouchImageView otherView) {
    syncedView = otherView;
  }
}
