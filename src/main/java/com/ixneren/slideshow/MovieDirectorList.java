package com.ixneren.slideshow;

import com.ixneren.slideshow.moviestyle.Director;

import java.util.ArrayList;
import java.util.List;

/**
 * The movie style options: the names of the director styles that render as themselves.
 */
public class MovieDirectorList {

  private static final List<String> options = new ArrayList<>();

  /**
   * Rebuilds the options; run again after a content pack installs, as its transitions register.
   * Styles without a director of their own fall back to SHUFFLE and are left out.
   */
  public static synchronized void initOptions() {
    options.clear();
    Director.DirectorInfo shuffle = Director.getDirectorInfo(Director.getStyleName(Director.Style.SHUFFLE));
    for (Director.Style style : Director.Style.values()) {
      if (style == Director.Style.SHUFFLE || Director.getDirectorInfo(Director.getStyleName(style)) != shuffle) {
        options.add(Director.getStyleName(style));
      }
    }
  }
}
