package com.ixneren.common.android;

public class Emoji {
  public static String fromCodePoint(int cp) {
    char[] Characters = Character.toChars(cp);
    return new String(Characters);
  }
}
