package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ixneren.common.android.Colors;
import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.android.MoveScaleRotateGestureDetector;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.math.Point2F;
import com.ixneren.common.math.Range2F;

/**
 * A plugin for {@link SlideEditView} that helps the user select the crop area for an image. With a non-rectangular crop
 * shape the image can only be moved, scaled and rotated, while a rectangular crop also allows moving each corner of the
 * crop rectangle in order to set the cropped area.
 */
public class PluginCrop extends SlideEditViewPlugin implements MoveScaleRotateGestureDetector.OnGestureListener {

  /**
   * The outer mask rectangle extends this many pixels past each side of the image rect, so the
   * grey fill fully covers the image edges.
   */
  private static final int PADDING_FOR_OUTSIDE_AREA = 10;
  private Image image;
  private Bitmap bitmap = null;
  private Matrix transformMatrix = new Matrix();
  /**
   * Reused buffer for mapping one vector, so drawing and gestures allocate nothing.
   */
  float[] mapBuffer = new float[2];

  /**
   * Fractions of the bitmap size: 0.5, 0.5 puts the bitmap's middle at the center of the image
   * rect.
   */
  private float imageCenterX, imageCenterY ;
  private float imageRotation;
  private float baseSize;  // corresponds to an image scale of 1
  private float bitmapScale;  // bitmap pixels to view pixels

  private Paint bitmapPaint = new Paint();
  private Path maskPath = new Path();
  private Paint maskFillPaint;   // The fill color for the maskPath
  private Paint borderPaint;

  private float cropLeft, cropRight, cropTop, cropBottom;
  private Path scratchPath = new Path();
  private GeneralPath cropPath;

  private Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private float handleRadius;
  private int accentColor;
  private float touchStartX, touchStartY;
  /**
   * -1 means no handle is being dragged; 0 to 3 index handlePoints.
   */
  private int activeHandle = -1;
  private Point2F[] handlePoints = new Point2F[4];

  private boolean isRectangle;
  private boolean hasChanges = false;
  // Set when the crop closes; a load that finishes later is dropped.
  private boolean deactivated = false;

  private MoveScaleRotateGestureDetector gestureDetector;

  PluginCrop(SlideEditView view) {
    super(view);

    Context context = getContext();
    gestureDetector = new MoveScaleRotateGestureDetector(getContext(), this);

    bitmapPaint.setFilterBitmap(true);

    maskFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    maskFillPaint.setStyle(Paint.Style.FILL);
    maskFillPaint.setColor(0xb0333333);

    borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 1));
    borderPaint.setColor(0xffffffff);
    float dashSize = UnitsHelper.dpToPx(context, 6);
    borderPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize}, 0));

    for (int i = 0; i < handlePoints.length; i++) {
      handlePoints[i] = new Point2F();
    }

    handlePaint.setStyle(Paint.Style.FILL);
    handleRadius = UnitsHelper.dpToPx(context, 24);
    accentColor = Colors.getAccentColor(context);
  }

  /**
   * If using a regular rectangular image, updates the bounding rectangle in the active mask.
   */
  private void buildCropRectPath() {
    // Updating the rectangular crop boundaries
    maskPath.moveTo(cropLeft, cropTop);
    maskPath.lineTo(cropRight, cropTop);
    maskPath.lineTo(cropRight, cropBottom);
    maskPath.lineTo(cropLeft, cropBottom);
    maskPath.close();
  }

  /**
   * If using a path image, updates the path of the image in the active mask.
   */
  private void buildCropShapePath() {
    // The crop path is in normalized units, so it is scaled by the crop width and centered on the
    // image rect.
    scratchPath.reset();
    cropPath.writeToPath(scratchPath);
    transformMatrix.reset();
    transformMatrix.postScale(baseSize, baseSize);
    transformMatrix.postTranslate(getImageRect().centerX(), getImageRect().centerY());
    scratchPath.transform(transformMatrix);
    maskPath.addPath(scratchPath);
  }

  /**
   * Returns a crop width of 60% of the image width, reduced so the height stays within 80%. For an
   * 1000x800 image, aspect 2 gives 600, while aspect 0.5 would need 1200 high, so it becomes
   * 800*0.8*0.5 = 320.
   */
  private float computeCropSize(float imageAspect) {
    float cropW = getImageWidth() * 0.60f;
    if(cropW / imageAspect > getImageHeight() * 0.80f) {
      // image too tall, we'll crop it to 80% height
      cropW = getImageHeight() * 0.80f * imageAspect;
    }
    return cropW;
  }

  /**
   * Updates the mask path used for drawing the active crop area.
   */
  private void updateMaskPath() {
    maskPath.reset();
    // Even-odd filling turns the inner crop outline into a hole, so only the area outside the crop
    // is greyed.
    maskPath.setFillType(Path.FillType.EVEN_ODD);

    // Updating the outer bounds to be just beyond the image rect.
    Rect imageRect = getImageRect();
    int left = imageRect.left - PADDING_FOR_OUTSIDE_AREA;
    int top = imageRect.top - PADDING_FOR_OUTSIDE_AREA;
    int right = imageRect.right + PADDING_FOR_OUTSIDE_AREA;
    int bottom = imageRect.bottom + PADDING_FOR_OUTSIDE_AREA;

    maskPath.moveTo(left, top);
    maskPath.lineTo(right, top);
    maskPath.lineTo(right, bottom);
    maskPath.lineTo(left, bottom);
    maskPath.close();


    if(isRectangle) {
      buildCropRectPath();
    } else {
      buildCropShapePath();
    }
  }

  /**
   * updates the drawing locations for the handle "activation" areas. Should be called after any update to the crop.
   */
  private void updateHandlePoints() {
    // corners clockwise, starting at top left
    handlePoints[0].x = handlePoints[3].x = cropLeft;
    handlePoints[1].x = handlePoints[2].x = cropRight;
    handlePoints[0].y = handlePoints[1].y = cropTop;
    handlePoints[2].y = handlePoints[3].y = cropBottom;
  }

  /**
   * Initializes the crop state with the values from the crop path found in the image.
   * Also updates the handle locations and the maskPath accordingly.
   * Should be called after the update of cropPath
   */
  private void initCropState() {
    // Needs a loaded bitmap. When the image has a crop, cropPath and baseSize must already be set.
    Crop crop = image.getCrop();
    float rx, ry;

    if (crop == null) {
      float aspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
      float cropW = computeCropSize(aspectRatio);
      // Keeps the bitmap's aspect. For a 400x300 bitmap and cropW 600, cropH is 450.
      float cropH = cropW / bitmap.getWidth() * bitmap.getHeight();
      rx = cropW / 2.0f;
      ry = cropH / 2.0f;

      float cx = getImageRect().centerX();
      float cy = getImageRect().centerY();

      cropTop = cy - ry;
      cropBottom = cy + ry;
      cropLeft = cx - rx;
      cropRight = cx + rx;
      // The bitmap is scaled so its width exactly fills the default crop.
      bitmapScale = (cropW / bitmap.getWidth());

      updateMaskPath();
      updateHandlePoints();
    } else {
      // The stored scale is the drawn bitmap width divided by the crop width (see buildCrop), and
      // the crop width here is baseSize.
      bitmapScale = baseSize * crop.getImageScale() / bitmap.getWidth();

      if (isRectangle) {
        RectF bounds = cropPath.getBounds();
        rx = baseSize * 0.5f;
        // The height follows the path's own aspect, with the width fixed at baseSize.
        ry = rx / bounds.width() * bounds.height();

        Rect viewRect = getImageRect();
        cropTop = viewRect.centerY() - ry;
        cropBottom = viewRect.centerY() + ry;
        cropLeft = viewRect.centerX() - rx;
        cropRight = viewRect.centerX() + rx;

        updateMaskPath();
        updateHandlePoints();
      } else {
        // Init mask path for path image.
        updateMaskPath();
      }
    }
  }

  /**
   * Loads the shape settings from the crop path.
   */
  private void loadCropSettings() {
    isRectangle = cropPath.isRectangle();

    RectF bounds = cropPath.getBounds();
    float aspectRatio = bounds.width() / bounds.height();
    baseSize = computeCropSize(aspectRatio);
  }

  @Override
  public void onGestureEnd(MoveScaleRotateGestureDetector gestureDetector) {
    float deltaX = gestureDetector.getDeltaX();
    float deltaY = gestureDetector.getDeltaY();
    float deltaScale = gestureDetector.getScale();
    float deltaRotation = gestureDetector.getRotation();

    // A gesture with no net effect does not set hasChanges.
    if (deltaX == 0 && deltaY == 0 && deltaScale == 1 && deltaRotation == 0) {
      return; // no changes.
    }

    // the movement has to be mapped back through the rotation.
    float totalRotation = imageRotation + deltaRotation;
    // In onDraw the drag is applied before the rotation, so a screen-space drag must be rotated
    // back into the bitmap's unrotated axes.
    if (totalRotation != 0 && (deltaX != 0 || deltaY != 0)) {
      transformMatrix.reset();
      transformMatrix.postRotate(-totalRotation);
      mapBuffer[0] = deltaX;
      mapBuffer[1] = deltaY;
      transformMatrix.mapVectors(mapBuffer);
      deltaX = mapBuffer[0];
      deltaY = mapBuffer[1];
    }

    // apply to image accordingly setting new scale and rotation
    imageRotation += deltaRotation;
    bitmapScale *= deltaScale;
    // Divides by the already updated scale to match onDraw, then converts view pixels into a
    // fraction of the bitmap. With a 1000 px wide bitmap at scale 0.5, a 100 px drag is 200 bitmap
    // px, so the center moves by 0.2, in the opposite direction to the drag.
    imageCenterX -= (deltaX / bitmapScale)/ bitmap.getWidth();
    imageCenterY -= (deltaY / bitmapScale)/ bitmap.getHeight();

    hasChanges = true;

    invalidateView();
  }

  @Override
  public void onGestureChanged(MoveScaleRotateGestureDetector gestureDetector) {
    // Live deltas are read from the detector in onDraw. The state is only committed in
    // onGestureEnd.
    invalidateView();
  }

  @Override
  protected void onDeactivate() {
    deactivated = true;
    if (bitmap != null) {
      bitmap.recycle();
      // Nulling it makes onDraw skip the image and onTouchEvent ignore touches.
      bitmap = null;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (bitmap != null) {  // Draw the crop preview
      float deltaX = gestureDetector.getDeltaX();
      float deltaY = gestureDetector.getDeltaY();
      float deltaScale = gestureDetector.getScale();
      float deltaRotation = gestureDetector.getRotation();

      // the movement has to be mapped back through the rotation.
      float totalRotation = imageRotation + deltaRotation;
      if (totalRotation != 0 && (deltaX != 0 || deltaY != 0)) {
        transformMatrix.reset();
        transformMatrix.postRotate(-totalRotation);
        mapBuffer[0] = deltaX;
        mapBuffer[1] = deltaY;
        transformMatrix.mapVectors(mapBuffer);
        deltaX = mapBuffer[0];
        deltaY = mapBuffer[1];
      }

      // Order: move the chosen bitmap point to the origin, scale, apply the live drag, rotate
      // about that point, and then place it at the image rect center.
      transformMatrix.reset();
      transformMatrix.postTranslate(-imageCenterX * bitmap.getWidth(), -imageCenterY * bitmap.getHeight());
      transformMatrix.postScale(bitmapScale * deltaScale, bitmapScale * deltaScale);
      transformMatrix.postTranslate(deltaX, deltaY);
      transformMatrix.postRotate(totalRotation);
      transformMatrix.postTranslate(getImageRect().centerX(), getImageRect().centerY());

      canvas.drawBitmap(bitmap, transformMatrix, bitmapPaint);
    }

    // fill the outside area with a semi-transparent grey
    canvas.drawPath(maskPath, maskFillPaint);

    // draw crop circles on rectangular crops only
    if (isRectangle) {
      for(int i = 0; i < handlePoints.length; i++) {
        // draw the handle in the accent color, highlighted when active
        handlePaint.setColor(accentColor);
        handlePaint.setAlpha(140);
        canvas.drawCircle(handlePoints[i].x, handlePoints[i].y, handleRadius, handlePaint);
        if (activeHandle == i) {
          // A translucent white overlay marks the handle being dragged.
          handlePaint.setColor(0x40ffffff);
          canvas.drawCircle(handlePoints[i].x, handlePoints[i].y, handleRadius, handlePaint);
        }
      }
    }

    // draw boundary
    if (activeHandle >= 0) {
      borderPaint.setColor(accentColor);
    } else {
      borderPaint.setColor(0xffffffff);
    }
    canvas.drawPath(maskPath, borderPaint);
  }

  @Override
  protected boolean onTouchEvent(MotionEvent event) {
    if (bitmap == null) {
      return false;
    }

    int actionMasked = event.getActionMasked();
    float x = event.getX();
    float y = event.getY();

    if(actionMasked == MotionEvent.ACTION_DOWN) {
      activeHandle = -1;

      // check whether a corner handle was pressed
      if (isRectangle) {
        for(int i = 0; i < handlePoints.length; i++) {
          Point2F point = handlePoints[i];
          // The hit area is a square of 2*handleRadius around each corner. When areas overlap, the
          // lowest index wins.
          if ((Math.abs(point.x - x) <= handleRadius) && (Math.abs(point.y - y) <= handleRadius)) {
            activeHandle = i;
            touchStartX = x;
            touchStartY = y;
            invalidateView();
            // Consuming the down here keeps the gesture detector from starting a move on a handle
            // drag.
            return true;
          }
        }
      }
    }

    if (actionMasked == MotionEvent.ACTION_UP && activeHandle >= 0) {
      activeHandle = -1;
      invalidateView();
      return true;
    }

    if (actionMasked == MotionEvent.ACTION_MOVE && activeHandle >= 0) {
      // Updating the rectangle state for rectangular images
      Rect viewRect = getImageRect();

      // top handles
      if (activeHandle == 0 || activeHandle == 1) {
        // Each edge stays at least handleRadius inside the image rect and at least 2*handleRadius
        // from the opposite edge. The start point advances on every move, so each move applies
        // only the new increment.
        cropTop = Range2F.clampFloat(cropTop + (y - touchStartY), viewRect.top + handleRadius, cropBottom - 2 * handleRadius);
        touchStartY = y;
      }

      // bottom handles
      if (activeHandle == 2 || activeHandle == 3) {
        cropBottom = Range2F.clampFloat(cropBottom + (y - touchStartY), cropTop + 2 * handleRadius, viewRect.bottom - handleRadius);
        touchStartY = y;
      }

      // left handles
      if (activeHandle == 0 || activeHandle == 3) {
        cropLeft = Range2F.clampFloat(cropLeft + (x - touchStartX), viewRect.left + handleRadius, cropRight - 2 * handleRadius);
        touchStartX = x;
      }

      // right handles
      if (activeHandle == 1 || activeHandle == 2) {
        cropRight = Range2F.clampFloat(cropRight + (x - touchStartX), cropLeft + 2 * handleRadius, viewRect.right - handleRadius);
        touchStartX = x;
      }

      hasChanges = true;
      updateHandlePoints();
      updateMaskPath();

      invalidateView();
      return true;
    }

    // if active handle is in use - we have it all - otherwise we let the gesture detector handle it.
    return activeHandle < 0 ?  gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
  }

  @Override
  /*package*/ boolean isActive() {
    // True only after the user changed something since the last setImage.
    return hasChanges;
  }

  /**
   * Builds the crop from the current crop area and image transformation.
   */
  /*package*/ Crop buildCrop() {
    Rect imgRect = getImageRect();

    float w, h;
    float offsetX, offsetY;
    GeneralPath path;
    if (isRectangle) {
      h = cropBottom - cropTop;
      w = cropRight - cropLeft;
      path = new GeneralPath();
      // Normalized rectangle, 1 wide and h/w high, centered at the origin. A 300x150 crop gives y
      // = ±0.25.
      path.moveTo(-0.5f, -0.5f * h/w);
      path.lineTo(0.5f, -0.5f * h/w);
      path.lineTo(0.5f, 0.5f * h/w);
      path.lineTo(-0.5f, 0.5f * h/w);
      path.close();
      // Offset of the crop center from the image rect center, in view pixels.
      offsetX = (cropRight + cropLeft) / 2 - imgRect.centerX();
      offsetY = (cropBottom + cropTop) / 2 - imgRect.centerY();
    } else {
      w = baseSize;
      RectF bounds = cropPath.getBounds();
      bounds.width();
      bounds.height();
      offsetX = 0;
      offsetY = 0;
      path = cropPath;
    }

    float pw = bitmap.getWidth() * bitmapScale;
    float ph = bitmap.getHeight() * bitmapScale;

    // Drawn bitmap width per crop width. Example: 600/300 = 2. This is read back in initCropState.
    float scale = pw / w;
    float cx = imageCenterX, cy = imageCenterY;
    // fix offsetX/Y if we crop a rotated image
    if (imageRotation != 0) {
      transformMatrix.reset();
      transformMatrix.postRotate(-imageRotation);
      mapBuffer[0] = offsetX;
      mapBuffer[1] = offsetY;
      transformMatrix.mapVectors(mapBuffer);
      offsetX = mapBuffer[0];
      offsetY = mapBuffer[1];
    }

    // Dividing by the drawn bitmap size turns view pixels into bitmap fractions, so the saved
    // center is the crop's center.
    cx += (offsetX / pw);
    cy += (offsetY / ph);

    return new Crop(path.toCommandString(), cx, cy, scale, imageRotation);
  }

  /**
   * Returns the size for crop with the given original aspect.
   */
  public float getCropSize(float aspect) {
    // For an existing crop, the loaded baseSize is returned whatever aspect is given.
    if (image.hasCrop()) {
        return baseSize;
    }

    return computeCropSize(aspect);
  }

  /**
   * Loads the image bitmap, then initializes the crop state on the UI thread, unless the crop was
   * closed or given another image meanwhile.
   */
  private class LoadImageThread extends Thread {
    private final Image loadingImage = image;

    @Override
    public void run() {
      final Bitmap mediaBitmap = VideoSupportUtil.loadImage(getContext(),
          loadingImage, Math.min(getImageWidth(), getImageHeight()), view.getDocumentPath()).getBitmap();

      if (mediaBitmap == null) {
        return;
      }

      view.post(new Runnable() {
        @Override
        public void run() {
          if (deactivated || image != loadingImage) {
            mediaBitmap.recycle();
            return;
          }
          // Must be set before initCropState, which reads the bitmap size.
          PluginCrop.this.bitmap = mediaBitmap;
          initCropState();
          invalidateView();
        }
      });
    }
  }

  /*package*/ void setImage(Image image) {
    this.image = image;

    if (image.hasCrop()) {
      Crop crop = image.getCrop();

      imageCenterX = crop.getImageCenterX();
      imageCenterY = crop.getImageCenterY();
      imageRotation = crop.getImageRotate();
      cropPath = crop.getGeneralPath();
      loadCropSettings();
    } else {
      // if no crop was initialized yet - set the defaults
      isRectangle = true;
      imageCenterX = 0.5f;
      imageCenterY = 0.5f;
      imageRotation = 0;

      if (image.getType() == Image.TYPE_VIDEO) {
        imageRotation = 0;
      }
    }

    // A freshly set image counts as unchanged until the user edits it.
    hasChanges = false;

    new LoadImageThread().
        start();
  }

  /*package*/ void setCropPath(GeneralPath path) {
    cropPath = path;
    loadCropSettings();
    // Before the bitmap is loaded, the load thread initializes the crop state instead.
    if (bitmap != null) {
      initCropState();
    }
    hasChanges = true;
    invalidateView();
  }
}
