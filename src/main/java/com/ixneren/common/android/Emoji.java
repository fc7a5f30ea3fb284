/*
 * Builds a string from a single Unicode code point.
 */
package com.ixneren.common.android;

public class Emoji {
  /**
   * Code points above U+FFFF become a surrogate pair; an invalid value makes Character.toChars
   * throw IllegalArgumentException.
   */
  public static String fromCodePoint(int cp) {
    return new String(Character.toChars(cp));
  }
}
