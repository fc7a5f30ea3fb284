// Stands in for Google Analytics v4's HitBuilders: they build a hit's parameters as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders keep a hit's parameters in a map, and build() returns a copy.
 */
public class HitBuilders {
  public static class EventBuilder {
    private final Map<String, String> hit = new HashMap<>();

    public EventBuilder() {
      hit.put("&t", "event");
    }

    public EventBuilder(String category, String action) {
      this();
      setCategory(category);
      setAction(action);
    }

    public EventBuilder setCategory(String category) {
      hit.put("&ec", category);
      return this;
    }

    public EventBuilder setAction(String action) {
      hit.put("&ea", action);
      return this;
    }

    public EventBuilder setLabel(String label) {
      hit.put("&el", label);
      return this;
    }

    public EventBuilder setValue(long value) {
      hit.put("&ev", Long.toString(value));
      return this;
    }

    public EventBuilder setNonInteraction(boolean nonInteraction) {
      hit.put("&ni", nonInteraction ? "1" : "0");
      return this;
    }

    public EventBuilder setCustomDimension(int index, String dimension) {
      hit.put("&cd" + index, dimension);
      return this;
    }

    public Map<String, String> build() {
      return new HashMap<>(hit);
    }
  }

  public static class ScreenViewBuilder {
    private final Map<String, String> hit = new HashMap<>();

    public ScreenViewBuilder() {
      hit.put("&t", "screenview");
    }

    /**
     * Stores the whole URL under &dl, whereas Google Analytics parses the campaign parameters out
     * of it.
     */
    public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
      hit.put("&dl", url);
      return this;
    }

    public Map<String, String> build() {
      return new HashMap<>(hit);
    }
  }
}
