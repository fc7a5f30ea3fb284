/*
 * Draws a full-brightness hue and saturation disc and a ring marking the current colour. A touch
 * turns its offset from the view's centre into a colour, stores it, redraws and tells the
 * listener. Value is always 1 when picking, so setColor with a darker colour still places the
 * marker by hue and saturation alone.
 */
package com.ixneren.common.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour disc: the angle picks the hue, the distance from the centre the saturation.
 */
public class ColorPickerView extends View {

  public interface OnColorChangeListener {
    void onColorChanged(int color);
  }

  private int color;
  private OnColorChangeListener listener;
  private Bitmap disc;
  private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public ColorPickerView(Context context, int initialColor) {
    super(context);
    this.color = initialColor;
    markerPaint.setStyle(Paint.Style.STROKE);
    markerPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 2));
  }

  public void setOnColorChangeListener(OnColorChangeListener listener) {
    this.listener = listener;
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  private float radius() {
    return Math.min(getWidth(), getHeight()) / 2f;
  }

  private int colorAt(float dx, float dy, float r) {
    // atan2 gives -180..180 degrees, and adding 360 before the modulo maps it onto 0..360. Because
    // y grows downward, straight up (dx 0, dy -r) gives -90, which becomes hue 270.
    float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
    // Capped at 1, so a touch outside the disc picks the edge colour at that angle.
    float sat = Math.min(1f, (float) Math.hypot(dx, dy) / r);
    return Color.HSVToColor(new float[] {hue, sat, 1f});
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int size = (int) (radius() * 2);
    if (size <= 0) {
      return;
    }
    // The disc is rebuilt only when the size changes, because filling it calls setPixel size²
    // times.
    if (disc == null || disc.getWidth() != size) {
      disc = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      float r = size / 2f;
      for (int y = 0; y < size; y++) {
        for (int x = 0; x < size; x++) {
          float dx = x - r;
          float dy = y - r;
          // Pixels outside the circle are not set and stay transparent in the new bitmap.
          if (dx * dx + dy * dy <= r * r) {
            disc.setPixel(x, y, colorAt(dx, dy, r));
          }
        }
      }
    }
    canvas.drawBitmap(disc, (getWidth() - size) / 2f, (getHeight() - size) / 2f, null);

    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    double angle = Math.toRadians(hsv[0]);
    float r = radius();
    // This is the inverse of colorAt: the hue angle and the saturation times the radius place the
    // marker.
    float cx = getWidth() / 2f + (float) Math.cos(angle) * hsv[1] * r;
    float cy = getHeight() / 2f + (float) Math.sin(angle) * hsv[1] * r;
    // A bright colour (luminance above 128) gets a black ring, and a dark one a white ring.
    markerPaint.setColor(Colors.getColorLuminance(color) > 128 ? Color.BLACK : Color.WHITE);
    canvas.drawCircle(cx, cy, UnitsHelper.dpToPx(getContext(), 6), markerPaint);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float r = radius();
    float dx = event.getX() - getWidth() / 2f;
    float dy = event.getY() - getHeight() / 2f;
    color = colorAt(dx, dy, r);
    invalidate();
    if (listener != null) {
      listener.onColorChanged(color);
    }
    // Consuming every event keeps the move events coming, so dragging updates the colour
    // continuously.
    return true;
  }
}
