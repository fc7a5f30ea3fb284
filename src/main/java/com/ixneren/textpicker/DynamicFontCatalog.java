package com.ixneren.textpicker;

import android.content.Context;
import android.graphics.Typeface;

import com.google.gson.Gson;
import com.ixneren.common.FileUtil;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.textrendering.DynamicFontDownloader;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.FontModifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloadable font families, read once from assets/dynamic_fonts.json, a web-fonts list
 * ({"items":[{"family","subsets","variants"}]}). A missing or unreadable file gives no families.
 */
public class DynamicFontCatalog {
  private static final String FILE_NAME = "dynamic_fonts.json";
  private static DynamicFontCatalog instance;

  private Map<String, DynamicFontFamily> families = new LinkedHashMap<>();

  private static class FontList implements Proguard.Keep {
    private List<DynamicFontFamily> items;
  }

  private DynamicFontCatalog(Context context) {
    try {
      String json = FileUtil.readToStringWithBuffer(context.getAssets().open(FILE_NAME), new byte[1024]);
      FontList fontList = new Gson().fromJson(json, FontList.class);
      for (DynamicFontFamily family : fontList.items) {
        families.put(family.getFamilyName(), family);
      }
    } catch (IOException e) {
      HandledExceptionLoggerFactory.getLogger().logException(e);
    }
  }

  /**
   * The first Context passed loads the catalog; later contexts are ignored.
   */
  public static synchronized DynamicFontCatalog getInstance(Context context) {
    if (instance == null) {
      instance = new DynamicFontCatalog(context.getApplicationContext());
    }
    return instance;
  }

  public Collection<DynamicFontFamily> getAllDynamicFonts() {
    return families.values();
  }

  /**
   * Registers again the families downloaded in earlier runs, each with the style variants the
   * picker downloaded. It blocks on the font provider, so it must run off the UI thread. A family
   * whose regular style can't be loaded is skipped.
   */
  public static void installPreviouslyInstalledDynamicFonts(Context context) {
    DynamicFontCatalog catalog = getInstance(context);
    List<String> names = new ArrayList<>(TextPickerPrefs.getInstance(context).getInstalledFontFamilies());
    for (String name : names) {
      DynamicFontFamily family = catalog.families.get(name);
      if (family == null) {
        continue;
      }
      Map<FontModifier, Typeface> typefaces = new HashMap<>(4);
      for (FontModifier modifier : DynamicFontPickerActivity.getModifiersFor(family)) {
        int weight = family.getMatchingWeight(modifier.isBold(), modifier.isItalic());
        Typeface typeface = DynamicFontDownloader.getInstance().loadTypeface(context, name, weight, modifier.isItalic());
        if (typeface != null) {
          typefaces.put(modifier, typeface);
        }
      }
      if (typefaces.containsKey(FontModifier.REGULAR)) {
        FontCatalog.getInstance().registerFont(name, typefaces);
      }
    }
  }
}
