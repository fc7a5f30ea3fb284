package com.ixneren.photosuite.editor.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixneren.photosuite.editor.EditorView;

/**
 * An editing tool shown by EditorView. It holds the image being edited and draws it into the
 * screen rect EditorView computes; the tool decides its on-screen size and how pinches scale it.
 */
abstract public class Plugin {
  private Bitmap bitmap;
  private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private RectF destination = new RectF();

  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public int getBitmapWidth() {
    return bitmap.getWidth();
  }

  public int getBitmapHeight() {
    return bitmap.getHeight();
  }

  public abstract float getImageScreenWidth();

  public abstract float getImageScreenHeight();

  public abstract void setImageChangedDuringPlugin(boolean imageChangedDuringPlugin);

  /**
   * Draws the whole bitmap stretched over left, top, right, bottom (screen pixels).
   */
  public void drawPluginImage(Canvas canvas, EditorView editorView, float left, float top, float right, float bottom) {
    destination.set(left, top, right, bottom);
    canvas.drawBitmap(bitmap, null, destination, paint);
  }

  public abstract void onScale(float scale, float focusX, float focusY, float angle);

  /**
   * Called after EditorView moved the image on screen.
   */
  public abstract void onImageMappingUpdated();
}
