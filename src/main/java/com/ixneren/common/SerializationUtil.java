package com.ixneren.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Short text forms for string collections, as kept in preferences and remote config:
 * a set or list is "a,b,c"; a map is "key:value,key2:value2"; a map of lists is
 * "key:a;b,key2:c". Items must not hold the separators.
 */
public class SerializationUtil {

  private static List<String> split(String s, String separator) {
    List<String> result = new ArrayList<String>();
    if (s.isEmpty()) {
      return result;
    }
    result.addAll(Arrays.asList(s.split(separator, -1)));
    return result;
  }

  private static String join(Iterable<String> items, String separator) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String item : items) {
      if (!first) {
        sb.append(separator);
      }
      first = false;
      sb.append(item);
    }
    return sb.toString();
  }

  public static String serializeSet(Set<String> set) {
    return join(set, ",");
  }

  /**
   * A modifiable set; null for null.
   */
  public static Set<String> deserializeSet(String s) {
    return s == null ? null : new HashSet<String>(split(s, ","));
  }

  public static String serializeList(List<String> list) {
    return join(list, ",");
  }

  /**
   * A modifiable list; null for null.
   */
  public static List<String> deserializeList(String s) {
    return s == null ? null : split(s, ",");
  }

  /**
   * "" gives an empty map. An entry without ':' is an error.
   */
  public static Map<String, String> deserializeMap(String s) {
    Map<String, String> map = new HashMap<String, String>();
    for (String entry : split(s, ",")) {
      int colon = entry.indexOf(':');
      if (colon < 0) {
        throw new IllegalArgumentException("Not a key:value entry: " + entry);
      }
      map.put(entry.substring(0, colon), entry.substring(colon + 1));
    }
    return map;
  }

  public static Map<String, List<String>> deserializeStringListMap(String s) {
    Map<String, List<String>> map = new HashMap<String, List<String>>();
    for (Map.Entry<String, String> entry : deserializeMap(s).entrySet()) {
      map.put(entry.getKey(), split(entry.getValue(), ";"));
    }
    return map;
  }
}
