/*
 * Static helpers that turn dp and sp into pixels, and pixels back into dp, using the display
 * metrics of the given context.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.util.TypedValue;

/**
 * Conversions between density-independent units and pixels of the context's display.
 */
public class UnitsHelper {

  public static float dpToPx(Context context, float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  public static float pxToDp(Context context, float px) {
    // The inverse of dpToPx: at density 2, 48 px gives 24 dp.
    return px / context.getResources().getDisplayMetrics().density;
  }

  public static float spToPx(Context context, float sp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
  }
}
