/*
 * Stores every value as text on put, turning ints, booleans and arrays into strings, and converts
 * back on get, giving a default or null when a key is absent or its text won't parse. All three
 * array getters go through getArray, which takes either a list Gson already parsed or JSON array
 * text.
 */
package com.ixneren.common;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.List;

/**
 * Attributes kept as text and read back with typed getters. Arrays are kept as JSON array text.
 * Values read from JSON by Gson may also arrive as numbers, booleans or lists; the getters accept
 * those too.
 */
public class MultiTypeMap extends HashMap<String, Object> {

  public MultiTypeMap() {
  }

  public String getString(String key) {
    Object value = get(key);
    // Any stored object comes back as text, e.g. an Integer 5 gives "5".
    return value == null ? null : String.valueOf(value);
  }

  public int getInt(String key, int defaultValue) {
    Object value = get(key);
    // Numbers read by Gson convert directly, so a double 3.7 truncates to 3.
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    try {
      // Text goes through parseDouble, so "3.7" also gives 3 rather than the default; text such as
      // "abc" gives the default.
      return value == null ? defaultValue : (int) Double.parseDouble(value.toString());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public float getFloat(String key, float defaultValue) {
    Object value = get(key);
    if (value instanceof Number) {
      return ((Number) value).floatValue();
    }
    try {
      return value == null ? defaultValue : Float.parseFloat(value.toString());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = get(key);
    // parseBoolean is true only for "true" in any case, so "yes" or "1" gives false, not the
    // default.
    return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
  }

  private JSONArray getArray(String key) {
    Object value = get(key);
    if (value == null) {
      return null;
    }
    if (value instanceof List) {
      // A list from Gson is wrapped without reparsing.
      return new JSONArray((List<?>) value);
    }
    try {
      return new JSONArray(value.toString());
    } catch (JSONException e) {
      // Text that isn't a JSON array makes every array getter return null.
      return null;
    }
  }

  public int[] getIntArray(String key) {
    JSONArray array = getArray(key);
    if (array == null) {
      return null;
    }
    int[] result = new int[array.length()];
    for (int i = 0; i < result.length; i++) {
      // optDouble yields NaN for an entry that isn't a number, and the cast turns NaN into 0.
      result[i] = (int) array.optDouble(i);
    }
    return result;
  }

  public float[] getFloatArray(String key) {
    JSONArray array = getArray(key);
    if (array == null) {
      return null;
    }
    float[] result = new float[array.length()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (float) array.optDouble(i);
    }
    return result;
  }

  public String[] getStringArray(String key) {
    JSONArray array = getArray(key);
    if (array == null) {
      return null;
    }
    String[] result = new String[array.length()];
    for (int i = 0; i < result.length; i++) {
      result[i] = array.optString(i);
    }
    return result;
  }

  public void putString(String key, String value) {
    put(key, value);
  }

  public void putInt(String key, int value) {
    // Kept as text, so getString returns "5" and getInt parses it back.
    put(key, String.valueOf(value));
  }

  public void putBoolean(String key, boolean value) {
    put(key, String.valueOf(value));
  }

  public void putIntArray(String key, int[] values) {
    if (values == null) {
      // Removing the key makes getIntArray answer null for it.
      remove(key);
      return;
    }
    JSONArray array = new JSONArray();
    for (int v : values) {
      array.put(v);
    }
    put(key, array.toString());
  }

  /** A null array leaves the key unset, so getFloatArray answers null. */
  public void putFloatArray(String key, float[] values) {
    if (values == null) {
      remove(key);
      return;
    }
    JSONArray array = new JSONArray();
    for (float v : values) {
      try {
        array.put((double) v);
      } catch (JSONException e) {
        // org.json rejects NaN and infinite values; the checked exception is rethrown unchecked.
        throw new IllegalArgumentException(e);
      }
    }
    put(key, array.toString());
  }

  public void putStringArray(String key, String[] values) {
    if (values == null) {
      remove(key);
      return;
    }
    JSONArray array = new JSONArray();
    for (String v : values) {
      array.put(v);
    }
    put(key, array.toString());
  }
}
