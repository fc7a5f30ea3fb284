package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme colours and colour arithmetic.
 */
public class Colors {

  private static Integer resolveColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(attr, value, true)
        && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      return value.data;
    }
    return null;
  }

  public static boolean hasAccentColor(Context context) {
    return resolveColor(context, androidx.appcompat.R.attr.colorAccent) != null;
  }

  /**
   * The theme's accent colour, else its primary colour.
   */
  public static int getAccentColor(Context context) {
    Integer color = resolveColor(context, androidx.appcompat.R.attr.colorAccent);
    return color != null ? color : getPrimaryColor(context);
  }

  /**
   * The theme's primary colour, else a neutral grey.
   */
  public static int getPrimaryColor(Context context) {
    Integer color = resolveColor(context, androidx.appcompat.R.attr.colorPrimary);
    return color != null ? color : 0xff607d8b;
  }

  /**
   * The theme's window background, for cells whose content is not there yet.
   */
  public static int getDefaultColor(Context context) {
    Integer color = resolveColor(context, android.R.attr.colorBackground);
    return color != null ? color : Color.LTGRAY;
  }

  /**
   * A light colour darkened, a dark one lightened, for a pressed or highlighted state.
   */
  public static int getPressedColor(int color) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    hsv[2] = hsv[2] > 0.5f ? hsv[2] * 0.8f : Math.min(1f, hsv[2] + 0.2f);
    return Color.HSVToColor(Color.alpha(color), hsv);
  }

  /**
   * The overlay drawn over the base with the overlay's alpha; the result keeps the base's alpha.
   */
  public static int blendColors(int base, int overlay) {
    float a = Color.alpha(overlay) / 255f;
    int r = Math.round(Color.red(base) * (1 - a) + Color.red(overlay) * a);
    int g = Math.round(Color.green(base) * (1 - a) + Color.green(overlay) * a);
    int b = Math.round(Color.blue(base) * (1 - a) + Color.blue(overlay) * a);
    return Color.argb(Color.alpha(base), r, g, b);
  }

  public static int withAlpha(int color, int alpha) {
    return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
  }

  /**
   * Perceived brightness, 0..255.
   */
  public static int getColorLuminance(int color) {
    return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
  }

  public static int invertColor(int color) {
    return (color & 0xff000000) | (~color & 0x00ffffff);
  }
}
