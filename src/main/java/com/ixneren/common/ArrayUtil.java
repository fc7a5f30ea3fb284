/*
 * Builds modifiable string lists and tests whether a string array holds a value.
 */
package com.ixneren.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array helpers.
 */
public class ArrayUtil {

  /**
   * A new, modifiable list of the values.
   */
  public static List<String> toList(String... values) {
    return new ArrayList<String>(Arrays.asList(values));
  }

  public static boolean contains(String[] values, String value) {
    if (values == null) {
      return false;
    }
    for (String v : values) {
      // Null-aware match: a null value is found when the array holds a null entry, and a null
      // array holds nothing.
      if (v == null ? value == null : v.equals(value)) {
        return true;
      }
    }
    return false;
  }
}
