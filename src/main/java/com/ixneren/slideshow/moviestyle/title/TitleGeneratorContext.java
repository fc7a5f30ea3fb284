/*
 * Bundles what a generator reads for one title: the title itself, the color used when the title's
 * own color is 0, and a random source.
 */
package com.ixneren.slideshow.moviestyle.title;

import com.ixneren.slideshow.model.SlideTitle;

import java.util.Random;

public class TitleGeneratorContext {
  private SlideTitle title;
  private int defaultColor;
  private Random random;

  public TitleGeneratorContext(SlideTitle title, int defaultColor, Random random) {
    this.title = title;
    this.defaultColor = defaultColor;
    this.random = random;
  }

  public Random getRandom() {
    return random;
  }

  public SlideTitle getTitle() {
    return title;
  }

  public int getDefaultColor() {
    return defaultColor;
  }

}
