package com.ixneren.common.android.obfuscation;

import android.content.SharedPreferences;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreferenceObfuscator {

  private final Obfuscator obfuscator;
  private final SharedPreferences preferences;
  /**
   * Null means no writes are pending; the first putString after a commit creates a fresh editor.
   */
  private SharedPreferences.Editor editor;

  public PreferenceObfuscator(SharedPreferences sharedPreferences, Obfuscator o) {
    this.preferences = sharedPreferences;
    this.obfuscator = o;
    editor = null;
  }

  /** Actually writes out the preferences. This may be executed in the background. */
  public void commit() {
    synchronized (this) {
      if (editor != null) {
        // The editor is dropped even when the commit fails, so the next put starts a new one.
        if (!editor.commit()) {
          HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Writing of shared preferences failed"));
        }
        editor = null;
      }
    }
  }

  /**
   * Get the boolean value of a key.
   * @param key
   * @param defValue
   * @return
   */
  public boolean getBoolean(String key, boolean defValue) {
    try {
      synchronized (this) {
        // Boolean.valueOf is true only for "true" in any case, so stored text such as "yes" reads
        // as false rather than defValue.
        Boolean value =  Boolean.valueOf(getString(key, String.valueOf(defValue)));
        return value;
      }
    } catch (Throwable t) {
      Log.logTrace(PreferenceObfuscator.class.getSimpleName(), "converstion error: " + defValue);
      return defValue;
    }
  }

  public long getLong(String key, long defValue) {
    try {
      synchronized (this) {
        // Text that is not a number makes Long.valueOf throw, and the catch returns defValue.
        return Long.valueOf(getString(key, String.valueOf(defValue)));
      }
    } catch (Throwable t) {
      Log.logTrace(PreferenceObfuscator.class.getSimpleName(), "converstion error: " + defValue);
      return defValue; 
    }
  }

  public String getString(String key, String defValue) {
    synchronized (this) {
      // Both an absent key and a value that fails validation fall back to defValue.
      String v = preferences.getString(key, null);
      if (v != null) {
        try {
          v = obfuscator.unobfuscate(v);
        } catch (ValidationException e) {
          //Use default
          v = defValue;
          Log.logWarning(PreferenceObfuscator.class.getSimpleName(), "Validation error while reading preference: " + key);
        }
      } else {
        v = defValue;
      }
      return v;
    }
  }
  
  public List<String> getStringList(String key, List<String> defList) {
    synchronized (this) {
      try {
        String encodedStringList = getString(key, "");
        // A list stored as empty reads back as defList, the same as an absent key.
        if(!encodedStringList.isEmpty()) {
          // String.split drops trailing empty items and splits items that contain "|", e.g. a
          // stored ["a", ""] reads back as ["a"].
          String[] valueArray = encodedStringList.split("\\|");
          List<String> valueList = new ArrayList<String>(Arrays.asList(valueArray));
          return valueList;
        }
        else {
         return defList;
        }
      } catch (Throwable t) {
        return defList;
      }
    }
  }
  
  public Map<String, Long> getLongMap(String key, Map<String, Long> defMap) {
    synchronized (this) {
      try {
        Map<String, Long> source = new HashMap<String, Long>();
        String encodedStringLongMap = getString(key, "");
        
        // An absent or empty value splits to one empty entry with no ":" part, so reading its
        // second token throws and defMap is returned; "a:5|b:7" gives {a=5, b=7}.
        String[] entryArray = encodedStringLongMap.split("\\|");
        for(String entry : entryArray) {
          String[] entryTokens = entry.split("\\:");
          source.put(entryTokens[0], Long.valueOf(entryTokens[1]));
        }
        
        return source;
      } catch (Throwable t) {
        return defMap;
      }
    }
  }
  
  public Set<String> getStringSet(String key, Set<String> defSet) {
    synchronized (this) {
      try {
        String encodedStringList = getString(key, "");
        if(!encodedStringList.isEmpty()) {
          String[] valueArray = encodedStringList.split("\\|");
          // Duplicate items collapse into one.
          Set<String> valueSet = new HashSet<String>(Arrays.asList(valueArray));
          return valueSet;
        }
        else {
          return defSet;
        }
      } catch (Throwable t) {
        return defSet;
      }
    }
  }

  public void putBoolean(String key, boolean value) {
    synchronized (this) {
      putString(key, String.valueOf(value));
    }
  }

  public void putLong(String key, long value) {
    synchronized (this) {
      putString(key, String.valueOf(value));
    }
  }

  public void putString(String key, String value) {
    synchronized (this) {
      if (editor == null) {
        editor = preferences.edit();
      }
      // The value is only staged on the editor here; it is not saved until commit.
      String obfuscatedValue = obfuscator.obfuscate(value);
      editor.putString(key, obfuscatedValue);
    }
  }
  
  public void putStringList(String key, List<String> value) {
    synchronized (this) {
      StringBuilder valueBuilder = new StringBuilder();

      if (!value.isEmpty()) {
        for(String item : value) {        
          valueBuilder.append(item);
          valueBuilder.append("|");
        }
        // Removes the last "|", e.g. ["a","b"] gives "a|b|" and then "a|b"; an empty list stores
        // "".
        valueBuilder.delete(valueBuilder.length() - 1,  valueBuilder.length());
      }
      
      putString(key, valueBuilder.toString());
    }
  }
  
  public void putLongMap(String key, Map<String, Long> value) {
    synchronized (this) {
      StringBuilder valueBuilder = new StringBuilder();
      
      if (!value.isEmpty()) {
        Set<String> keySet = value.keySet();
        for(String item : keySet) {      
          // A null map value is written as the text "null", which later fails Long.valueOf and
          // makes getLongMap return defMap for the whole map.
          String itemValue = String.valueOf(value.get(item));
          
          valueBuilder.append(item);
          valueBuilder.append(":");
          valueBuilder.append(itemValue);
          valueBuilder.append("|");
        }
        
        valueBuilder.delete(valueBuilder.length() - 1,  valueBuilder.length());
      }

      putString(key, valueBuilder.toString());
    }
  }
  
  public void putStringSet(String key, Set<String> value) {
    synchronized (this) {
      StringBuilder valueBuilder = new StringBuilder();

      if (!value.isEmpty()) {
        for(String item : value) {        
          valueBuilder.append(item);
          valueBuilder.append("|");
        }
        valueBuilder.delete(valueBuilder.length() - 1,  valueBuilder.length());
      }
      
      putString(key, valueBuilder.toString());
    }
  }

}
