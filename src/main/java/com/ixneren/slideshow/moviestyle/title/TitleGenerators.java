/*
 * Keeps one lazily created registry of title styles. Registration order fixes each style's index,
 * which getByIndex, getIndexByName and getDrawableIds all share. Names must be unique so lookup by
 * name is unambiguous. A style passed to setCurrentGenerator takes the place of the first
 * registered one as the current style.
 */
package com.ixneren.slideshow.moviestyle.title;

import com.ixneren.common.android.Log;
import com.ixneren.slideshow.lib.R.drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TitleGenerators {
  private static TitleGenerators instance = null;

  private List<TitleGenerator> generators;
  private int[] drawableIds;
  private Map<String, TitleGenerator> generatorsByName;

  private TitleGenerator overrideGenerator = null;

  private TitleGenerators() {
    initGenerators();
  }

  private void register(TitleGenerator titleGenerator) {
    // A repeated name fails this check.
    Log.mustBeTrue(generatorsByName.containsKey(titleGenerator.getName()) == false);
    generators.add(titleGenerator);
    generatorsByName.put(titleGenerator.getName(), titleGenerator);
  }

  public static TitleGenerators getInstance() {
    if (instance == null) {
      instance = new TitleGenerators();
    }
    return instance;
  }

  public int[] getDrawableIds() {
    // Built on the first call, in registration order; initGenerators clears it so it is rebuilt.
    if (drawableIds == null) {
      drawableIds = new int[generators.size()];
      for (int i = 0; i < drawableIds.length; i++) {
        drawableIds[i] = generators.get(i).getDrawableResId();
      }
    }
    return drawableIds;
  }

  public TitleGenerator getCurrentGenerator() {
    if (overrideGenerator != null) {
      return overrideGenerator;
    }

    // Without an override, the first registered style, the reveal style, is current.
    return generators.get(0);
  }

  public int getIndexByName(String name) {
    // For an unknown name, getByName gives null, so this returns -1.
    return generators.indexOf(getByName(name));
  }

  public TitleGenerator getByIndex(int i) {
    return generators.get(i);
  }

  public TitleGenerator getByName(String name) {
    return generatorsByName.get(name);
  }

  /**
   * Rebuilds the lists from scratch; the override is left as it was.
   */
  public void initGenerators() {
    generators = new ArrayList<TitleGenerator>();
    generatorsByName = new HashMap<String, TitleGenerator>();
    drawableIds = null;

    register(new RevealTitleGenerator(drawable.T2));
    register(new RippleTitleGenerator(drawable.U2));
    register(new TypingTitleGenerator(drawable.d3));
    register(new NegativeTitleGenerator(drawable.R2));
    register(new SubTitleGenerator(drawable.b3));

    register(new DroppingLettersTitleGenerator(drawable.M2));
    register(new LetterWaveTitleGenerator(drawable.Q2));
    register(new PoppingLettersTitleGenerator(drawable.S2));

    register(new PathTitleGenerator(PathTitleGenerator.Shape.CIRCLE, drawable.J2));
    register(new PathTitleGenerator(PathTitleGenerator.Shape.HEART, drawable.O2));

    register(new ZoomTitleGenerator(drawable.e3));
    register(new DisintegrateTitleGenerator(drawable.L2));

    register(new SilentMovieTitleGenerator(drawable.Y2));
    register(new FadeSimpleTitleGenerator(drawable.Z2));

    register(new CreditsTitleGenerator(drawable.K2));
    register(new StarWarsTitleGenerator(drawable.a3));

    register(new BlindsTitleGenerator(drawable.I2));
    register(new RisingLinesTitleGenerator(drawable.V2));
    register(new SideLinesTitleGenerator(drawable.X2));

    register(new DroppingWordsTitleGenerator(drawable.N2));
    register(new ScatterTitleGenerator(drawable.W2));

    register(new InfinityTitleGenerator(drawable.P2));
  }

  public void setCurrentGenerator(TitleGenerator titleGenerator) {
    overrideGenerator = titleGenerator;
  }
}
