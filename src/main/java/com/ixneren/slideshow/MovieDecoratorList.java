package com.ixneren.slideshow;

import com.ixneren.slideshow.moviestyle.MovieDecorator;

import java.util.ArrayList;
import java.util.List;

/**
 * The movie decorator options, one a MovieDecorator style, in the styles' order; option 0 is the
 * plain NONE decorator.
 */
public class MovieDecoratorList {

  public static class Option {
    private final String id;

    Option(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }

  private static final List<Option> options = new ArrayList<>();

  static {
    for (MovieDecorator.Style style : MovieDecorator.Style.values()) {
      options.add(new Option(style.name()));
    }
  }

  public static List getOptions() {
    return options;
  }
}
