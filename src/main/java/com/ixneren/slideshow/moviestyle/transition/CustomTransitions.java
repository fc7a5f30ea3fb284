/*
 * Keeps the registry of transitions in a fixed order, built lazily by getInstance through
 * registerAll. The list order sets each transition's index, the order of getDrawableIds, and the
 * default; the map resolves names. Three extra transitions are appended only if the usa_content
 * pack is installed when registerAll runs. transitionSetter draws from the same list on behalf of
 * Director.
 */
package com.ixneren.slideshow.moviestyle.transition;

import com.ixneren.common.android.Log;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.slideshow.moviestyle.Director;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomTransitions {

  /**
   * Picks uniformly at random with Math.random and ignores the index, so the choice cannot be
   * reproduced from a seed.
   */
  public static Director.CustomTransitionSetter transitionSetter =
      new Director.CustomTransitionSetter() {
    @Override
    public CustomTransition getTransition(int index) {
      CustomTransitions ct = CustomTransitions.getInstance();
      // Math.random is below 1, so the index stays within 0 to size - 1.
      return ct.transitions.get((int) (Math.random() * ct.transitions.size()));
    }
  };

  private List<CustomTransition> transitions;
  private Map<String, CustomTransition> transitionsByName;

  /**
   * Cache for getDrawableIds; registerAll clears it so the array is rebuilt to match the new list.
   */
  private int[] drawableIds;

  private static CustomTransitions instance;

  private CustomTransitions() {
    registerAll();
  }

  private void register(CustomTransition transition) {
    // Names must be unique; otherwise the map would keep only the later entry while the list held
    // both.
    Log.mustBeTrue(!transitionsByName.containsKey(transition.getName()));
    transitions.add(transition);
    transitionsByName.put(transition.getName(), transition);
  }

  // Not thread safe.
  public static CustomTransitions getInstance() {
    if (instance == null) {
      instance = new CustomTransitions();
    }
    return instance;
  }

  private static boolean hasContentPack(String name) {
    return ContentPacksManager.getInstance().getInstaller().isPackInstalled(name);
  }

  public int[] getDrawableIds() {
    // Built on the first call in list order, then the same array is returned, so all callers share
    // it.
    if (drawableIds == null) {
      drawableIds = new int[transitions.size()];
      for (int i = 0; i < drawableIds.length; i++) {
        drawableIds[i] = transitions.get(i).getResourceId();
      }
    }

    return drawableIds;
  }

  public CustomTransition getDefault() {
    // The first registered entry, MaskTransition.circleOut.
    return transitions.get(0);
  }

  public int getIndex(String name) {
    // An unknown name gives null from the map, and the list never holds null, so the result is -1.
    return transitions.indexOf(getByName(name));
  }

  public CustomTransition getAt(int i) {
    return transitions.get(i);
  }

  public CustomTransition getByName(String name) {
    // Returns null for an unknown name.
    return transitionsByName.get(name);
  }

  public void registerAll() {
    // Rebuilds everything from scratch, so calling it again picks up a newly installed content
    // pack. The conditional entries go last, so the indices before them do not change.
    transitions = new ArrayList<CustomTransition>();
    transitionsByName = new HashMap<String, CustomTransition>();
    drawableIds = null;

    register(MaskTransition.circleOut);
    register(MaskTransition.circleIn);
    register(MaskTransition.square);
    register(MaskTransition.heart);
    register(MaskTransition.hearts);
    register(SlidingHeartTransition.heart);
    register(MaskTransition.star);
    register(MaskTransition.stars);
    register(SlidingStarTransition.star);

    register(SlideOverTransition.slideLeft);
    register(SlideOverTransition.slideRight);
    register(SlideOverTransition.slideUp);
    register(SlideOverTransition.slideDown);
    register(CutTransition.instance);
    register(FadeThroughColorTransition.blackTransition);
    register(FadeThroughColorTransition.whiteTransition);

    register(DissolveTransition.instance);
    register(BwTransition.instance);

    register(DiagonalTransition.instance);
    register(CenterArrowTransition.instance);
    register(RightArrowTransition.INSTANCE);
    register(TileRotate3DTransition.instance);

    register(FlashTransition.instance);
    register(TilesTransition.instance);
    register(CurtainsTransition.instance);

    register(ZipperTransition.instance);
    register(RollingTransition.INSTANCE);

    register(SlidingTilesTransition.tiles);

    register(HingeTransition.topLeftTransition);
    register(HingeTransition.topRightTransition);

    register(Rotate3DTransition.INSTANCE);
    register(RippleTransition.INSTANCE);

    register(BreakingGlassTransition.instance);
    register(FireTransition.instance);

    register(BreakingNewsTransition.instance);

    register(SunbeamTransition.instance);

    register(AirplaneTransition.instance);
    register(SumoTransition.sumo);

    register(MaskTransition.diamondIn);
    register(MaskTransition.diamondOut);
    register(MaskTransition.wiperCw);
    register(MaskTransition.wiperCcw);

    register(MaskTransition.clockCcw);
    register(MaskTransition.clockCw);

    register(MaskTransition.circles);

    register(ZoomAndRotateTransition.instance);

    if (hasContentPack("usa_content")) {
      register(MaskTransition.usaStars);
      register(FadeThroughBitmapTransition.flagTransition);
      register(SlideThroughBitmapTransition.usaFourthJuly);
    }
  }
}
