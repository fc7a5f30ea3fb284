package com.ixneren.slideshow;

/**
 * Build flags of the app: this build is a phone release build that keeps the photo picker from
 * overscrolling. All are private and fixed, and this class offers no setter.
 */
public class Flags {
  private static boolean debug = false;
  private static boolean tablet = false;
  private static boolean overscrollPrevented = true;

  public static boolean isDebug() {
    return debug;
  }

  public static boolean isTablet() {
    return tablet;
  }

  public static boolean isOverscrollPrevented() {
    return overscrollPrevented;
  }
}
