/*
 * Holds one cross-promotion offer: id, title, description, image paths, free flag, minimum Android
 * version and anchor apps. Title, description, full-screen URL and landing-page image URL can each
 * carry per-language overrides. Localized getters look up the device language, captured once when
 * the class loads, and fall back to the default field when no override exists. getClickUrl turns
 * the id into a store link or passes a web URL through unchanged.
 */
package com.ixneren.ads.lib;

import com.ixneren.common.android.AndroidUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Offer {
  /**
   * Read once at class initialization, so a language change while the process runs is not seen.
   * Lowercased with Locale.US to match the keys written by the language setters; a default locale
   * of fr_FR gives "fr".
   */
  public static final transient String currentLanguage =
          Locale.getDefault().getLanguage().toLowerCase(Locale.US);
  /**
   * Defaults to an empty array rather than null, so callers can iterate without a null check
   * unless setAnchorApps is given null.
   */
  private String[] anchorApps = new String[0];
  private String description;
  private String fullScreenUrl;
  private String imageUrl;
  private String id;
  private boolean isFree;
  private String landingPageImageUrl;
  private String menuIconUrl;
  private int minAndroidVersion;
  private String title;

  /**
   * Keys are lowercase language codes as stored by the package-private setters below.
   */
  private Map<String, String> localizedTitle = new HashMap<String, String>();
  private Map<String, String> localizedDescription = new HashMap<String, String>();
  private Map<String, String> localizedFullScreenUrl = new HashMap<String, String>();
  private Map<String, String> localizedLandingPageImageUrl = new HashMap<String, String>();

  public Offer() {

  }

  public String[] getAnchorApps() {
    return anchorApps;
  }

  /**
   * Expects a non-null, non-empty id. An id starting with '.' is a package suffix, so
   * ".facechanger" gives the market URL for "com.ixneren.facechanger". An id beginning with "http"
   * is used as is, and anything else is taken as a package name.
   */
  public String getClickUrl() {
    if (id.charAt(0) == '.') {
      return AndroidUtil.getMarketUrl("com.ixneren" + id);
    } else if (id.startsWith("http")) {
      return id;
    } else {
      return AndroidUtil.getMarketUrl(id);
    }
  }

  /**
   * Only the id is set; every other field keeps its default and each localized map starts empty.
   */
  public Offer(String id) {
    this();
    this.id = id;
  }

  public String getDescription() {
    // With currentLanguage "de" and an override stored under "de", that text is returned; any
    // other language gets the default description.
    String s = localizedDescription.get(currentLanguage);
    if (s == null) {
      return description;
    } else {
      return s;
    }
  }

  public String getFullScreenUrl() {
    String s = localizedFullScreenUrl.get(currentLanguage);
    if (s == null) {
      return fullScreenUrl;
    } else {
      return s;
    }
  }

  public String getId() {
    return id;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getLandingPageImageUrl() {
    String s = localizedLandingPageImageUrl.get(currentLanguage);
    if (s == null) {
      return landingPageImageUrl;
    } else {
      return s;
    }
  }

  /**
   * Returns the live map, not a copy, so changes made through it alter this offer's localized
   * full-screen URLs.
   */
  Map<String, String> getLocalizedFullScreenUrls() {
    return localizedFullScreenUrl;
  }

  public String getMenuIconUrl() {
    return menuIconUrl;
  }

  public int getMinAndroidVersion() {
    return minAndroidVersion;
  }

  public String getTitle() {
    String s = localizedTitle.get(currentLanguage);
    if (s == null) {
      return title;
    } else {
      return s;
    }
  }

  public boolean isFree() {
    return isFree;
  }
  public void setAnchorApps(String[] anchorApps) {
    this.anchorApps = anchorApps;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setFree(boolean isFree) {
    this.isFree = isFree;
  }

  /**
   * Setting the default also discards every localized full-screen URL, so set the default first
   * and then add per-language values with setFullScreenUrl(lang, url).
   */
  public void setFullScreenUrl(String fullScreenUrl) {
    this.fullScreenUrl = fullScreenUrl;
    this.localizedFullScreenUrl = new HashMap<>();
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  /**
   * Like setFullScreenUrl, replacing the default drops all localized landing-page image URLs.
   */
  public void setLandingPageImageUrl(String landingPageImageUrl) {
    this.landingPageImageUrl = landingPageImageUrl;
    localizedLandingPageImageUrl = new HashMap<>();
  }

  public void setMenuIconUrl(String menuIconUrl) {
    this.menuIconUrl = menuIconUrl;
  }

  public void setMinAndroidVersion(int minAndroidVersion) {
    this.minAndroidVersion = minAndroidVersion;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Prints only the default values; none of the localized maps are included.
   */
  @Override
  public String toString() {
    return "Offer{" +
            "id='" + id + '\'' +
            ", title='" + title + '\'' +
            ", description='" + description + '\'' +
            ", imageUrl='" + imageUrl + '\'' +
            ", fullScreenUrl='" + fullScreenUrl + '\'' +
            ", menuIconUrl='" + menuIconUrl + '\'' +
            ", landingPageImageUrl='" + landingPageImageUrl + '\'' +
            ", isFree=" + isFree +
            ", minAndroidVersion=" + minAndroidVersion +
            ", anchorApps=" + (Arrays.toString(anchorApps)) +
            '}';
  }

  /**
   * The language is lowercased with Locale.US, so "EN" is stored under "en" and matches
   * currentLanguage.
   */
  void setDescription(String lang, String description) {
    this.localizedDescription.put(lang.toLowerCase(Locale.US), description);
  }
  void setTitle(String lang, String title) {
    this.localizedTitle.put(lang.toLowerCase(Locale.US), title);
  }
  /**
   * A later setFullScreenUrl(String) call wipes values stored here, so call this after setting the
   * default.
   */
  void setFullScreenUrl(String lang, String fullScreenUrl) {
    this.localizedFullScreenUrl.put(lang.toLowerCase(Locale.US), fullScreenUrl);
  }
}
