/*
 * Selects how a slideshow becomes a movie: a static table maps each style name to a DirectorInfo.
 * Each DirectorInfo pairs a Director with a rule for stamping entry-transition ids onto slides.
 * Transition-based styles write a CustomTransition name into slides and render with a
 * CustomTransitionDirector, which reads those ids back. Holistic styles leave slides untouched and
 * use their own Director. Callers look styles up through getDirectorInfo, and subclasses supply
 * createMovieScript.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.moviestyle.transition.BreakingGlassTransition;
import com.ixneren.slideshow.moviestyle.transition.BreakingNewsTransition;
import com.ixneren.slideshow.moviestyle.transition.BwTransition;
import com.ixneren.slideshow.moviestyle.transition.CenterArrowTransition;
import com.ixneren.slideshow.moviestyle.transition.CurtainsTransition;
import com.ixneren.slideshow.moviestyle.transition.CustomTransition;
import com.ixneren.slideshow.moviestyle.transition.CustomTransitions;
import com.ixneren.slideshow.moviestyle.transition.CutTransition;
import com.ixneren.slideshow.moviestyle.transition.DiagonalTransition;
import com.ixneren.slideshow.moviestyle.transition.DissolveTransition;
import com.ixneren.slideshow.moviestyle.transition.FadeThroughBitmapTransition;
import com.ixneren.slideshow.moviestyle.transition.FadeThroughColorTransition;
import com.ixneren.slideshow.moviestyle.transition.FireTransition;
import com.ixneren.slideshow.moviestyle.transition.FlashTransition;
import com.ixneren.slideshow.moviestyle.transition.HingeTransition;
import com.ixneren.slideshow.moviestyle.transition.MaskTransition;
import com.ixneren.slideshow.moviestyle.transition.RightArrowTransition;
import com.ixneren.slideshow.moviestyle.transition.RippleTransition;
import com.ixneren.slideshow.moviestyle.transition.RollingTransition;
import com.ixneren.slideshow.moviestyle.transition.Rotate3DTransition;
import com.ixneren.slideshow.moviestyle.transition.SlideOverTransition;
import com.ixneren.slideshow.moviestyle.transition.SlideThroughBitmapTransition;
import com.ixneren.slideshow.moviestyle.transition.SlidingTilesTransition;
import com.ixneren.slideshow.moviestyle.transition.SumoTransition;
import com.ixneren.slideshow.moviestyle.transition.SunbeamTransition;
import com.ixneren.slideshow.moviestyle.transition.TileRotate3DTransition;
import com.ixneren.slideshow.moviestyle.transition.TilesTransition;
import com.ixneren.slideshow.moviestyle.transition.ZipperTransition;
import com.ixneren.slideshow.moviestyle.transition.ZoomAndRotateTransition;

import java.util.HashMap;
import java.util.Map;

public abstract class Director {
	
	/**
	 * Chooses the entry transition for a slide from its index in the slideshow.
	 */
	public interface CustomTransitionSetter {
		CustomTransition getTransition(int index);
	}
	
	public static class AlternatingTransitionSetter implements CustomTransitionSetter {

		private final CustomTransition[] transitions;
		
		public AlternatingTransitionSetter(CustomTransition[] transitions) {
			this.transitions = transitions;
		}
		
		@Override
		public CustomTransition getTransition(int index) {
			// Cycles through the array by index: with three transitions, index 4 gets
			// transitions[1]. An empty array makes the modulo throw ArithmeticException.
			return transitions[index%transitions.length];
		}
	}
	
	private static class SimpleCustomTransitionSetter implements CustomTransitionSetter {
		private final CustomTransition transition;
		
		SimpleCustomTransitionSetter(CustomTransition transition) {
			this.transition = transition;
		}
		
		@Override
		public CustomTransition getTransition(int index) {
			// Ignores the index, so every slide gets the same transition.
			return transition;
		}
	}


	/**
	 * Pairs a director with the way slides receive their entry transitions; isTransitionBased is
	 * false unless a subclass overrides it.
	 */
	public static abstract class DirectorInfo {
		private Director director;
		
		DirectorInfo(Director director) {
			this.director = director;
		}
		
		public Director getDirector() {
			return director;
		}
		
		public boolean isTransitionBased() {
			return false;
		}
		
		public abstract void setEntryTransition(Slideshow slideshow, int slideIndex);
		public abstract void applyEntryTransitions(Slideshow slideshow);
	}

	/**
	 * For directors that animate the whole slideshow themselves; the slides' entry transition ids
	 * are left as they are.
	 */
	private static class DirectorInfoHolistic extends DirectorInfo {

		DirectorInfoHolistic(Director director) {
			super(director);
		}

		@Override
		public void applyEntryTransitions(Slideshow slideshow) {
			//do nothing
		}

		@Override
		public void setEntryTransition(Slideshow slideshow, int slideIndex) {
			//do nothing
		}
	}
	
	/**
	 * Each instance creates its own CustomTransitionDirector, which renders from the entry ids
	 * this class writes into the slides.
	 */
	private static class DirectorInfoTransitionBased extends DirectorInfo {
		private CustomTransitionSetter transitionSetter;
		
		private DirectorInfoTransitionBased(CustomTransition customTransition) {
			this(new SimpleCustomTransitionSetter(customTransition));
		}
		
		private DirectorInfoTransitionBased(CustomTransitionSetter transitionSetter) {
			super(new CustomTransitionDirector());
			this.transitionSetter = transitionSetter;
		}
		
		@Override
		public boolean isTransitionBased() {
			return true;
		}
		
		@Override
		public void setEntryTransition(Slideshow slideshow, int slideIndex) {
			CustomTransition entryTransition = transitionSetter.getTransition(slideIndex);
			
			Slide slide = slideshow.getSlide(slideIndex);
			// Stores the transition's name, not the object. CustomTransitionDirector resolves it
			// through CustomTransitions.getByName, so a name that lookup cannot find is logged and
			// replaced by the default transition.
			slide.setEntryTransitionId(entryTransition.getName());
		}
		
		@Override
		public void applyEntryTransitions(Slideshow slideshow) {
			// Overwrites every slide's entry transition, including any set earlier for a single
			// slide.
			for (int i=0; i<slideshow.size(); i++) {
				setEntryTransition(slideshow, i);
			}
		}
	}
	/**
	 * Enum names serve as the map keys below; any name without a put in the static block resolves
	 * to SHUFFLE in getDirectorInfo.
	 */
	public enum Style {
		FLIPPER,
		BOTTOM,
		
		SLIDER,
		ROTATE3D,
		TILEROTATE3D,
		TILES,
		CAROUSEL,
		PAN_AND_ZOOM,
		ROTATE,
		WHITE_FADE,
		BLACK_FADE,
		CLEAR_FADE,
		DISSLOVE,
		RIPPLE,
		BREAKING_NEWS,
		FLASH,
		SHUFFLE,
		CUT,
		HINGE,
		CURTAINS,
		ROLLING,
		SLIDING_TILES,
		ZIPPER,
		CLIP,
		ZOOM_AND_ROTATE,
		MASK_CIRCLE_OUT,
		MASK_CIRCLE_IN,
		MASK_HEART,
		MASK_STAR,
		BREAKING_GLASS,
		SUNBEAM,
		FIRE,
		MASK_DIAMONDS,
		MASK_WIPERS,
		MASK_CLOCKS,
		MASK_CIRCLES,
		BW,
		STRIPES,
		USA,
		MASK_EXPOSE,
		TRACTOR,
		SUMO,
		KISS
	}
	
	/**
	 * Slides cycle through these three transitions in order. The field is declared before the
	 * static block that uses it, and static initializers run in text order, so it is already set
	 * when the block runs.
	 */
	private static final CustomTransitionSetter usaTransitionSetter = new AlternatingTransitionSetter(new CustomTransition[]{FadeThroughBitmapTransition.flagTransition, MaskTransition.usaStars, SlideThroughBitmapTransition.usaFourthJuly});

	private static final CustomTransitionSetter stripesTransitionSetter = new AlternatingTransitionSetter(new CustomTransition[]{DiagonalTransition.instance,  RightArrowTransition.INSTANCE, CenterArrowTransition.instance});

	/**
	 * Keyed by Style.name(); filled once when the class loads and only read afterwards.
	 */
	private static Map<String, DirectorInfo> directorInfos = new HashMap<String, DirectorInfo>();
	
	static {
		directorInfos.put(Style.FLIPPER.name(), new DirectorInfoTransitionBased(SlideOverTransition.leftRightSetter));
		directorInfos.put(Style.BOTTOM.name(), new DirectorInfoTransitionBased(SlideOverTransition.upDownSetter));
		
		// Each holistic entry holds one director instance, shared by every caller of that style:
		// Slider, Carousel, PanAndZoom and Rotate.
		directorInfos.put(Style.SLIDER.name(), new DirectorInfoHolistic(new Slider()));
		directorInfos.put(Style.ROTATE3D.name(), new DirectorInfoTransitionBased(Rotate3DTransition.INSTANCE));
		directorInfos.put(Style.TILEROTATE3D.name(), new DirectorInfoTransitionBased(TileRotate3DTransition.instance));
		directorInfos.put(Style.TILES.name(), new DirectorInfoTransitionBased(TilesTransition.instance));
		directorInfos.put(Style.CAROUSEL.name(), new DirectorInfoHolistic(new Carousel()));
		directorInfos.put(Style.PAN_AND_ZOOM.name(), new DirectorInfoHolistic(new PanAndZoom()));
		directorInfos.put(Style.ROTATE.name(), new DirectorInfoHolistic(new Rotate()));
		
		directorInfos.put(Style.WHITE_FADE.name(), new DirectorInfoTransitionBased(FadeThroughColorTransition.whiteTransition));
		directorInfos.put(Style.BLACK_FADE.name(), new DirectorInfoTransitionBased(FadeThroughColorTransition.blackTransition));
		
		directorInfos.put(Style.DISSLOVE.name(), new DirectorInfoTransitionBased(DissolveTransition.instance));
		directorInfos.put(Style.RIPPLE.name(), new DirectorInfoTransitionBased(RippleTransition.INSTANCE));
		directorInfos.put(Style.BREAKING_NEWS.name(), new DirectorInfoTransitionBased(BreakingNewsTransition.instance));
		directorInfos.put(Style.FLASH.name(), new DirectorInfoTransitionBased(FlashTransition.instance));
		// SHUFFLE is also the fallback for unknown names, so this entry must stay in the map.
		directorInfos.put(Style.SHUFFLE.name(), new DirectorInfoTransitionBased(CustomTransitions.transitionSetter));
		directorInfos.put(Style.CUT.name(), new DirectorInfoTransitionBased(CutTransition.instance));
		
		directorInfos.put(Style.HINGE.name(), new DirectorInfoTransitionBased(HingeTransition.alternatingSetter));
		directorInfos.put(Style.CURTAINS.name(), new DirectorInfoTransitionBased(CurtainsTransition.instance));
		directorInfos.put(Style.ROLLING.name(), new DirectorInfoTransitionBased(RollingTransition.INSTANCE));
		directorInfos.put(Style.CLIP.name(), new DirectorInfoTransitionBased(MaskTransition.square));
		directorInfos.put(Style.ZOOM_AND_ROTATE.name(), new DirectorInfoTransitionBased(ZoomAndRotateTransition.instance));
		directorInfos.put(Style.SLIDING_TILES.name(), new DirectorInfoTransitionBased(SlidingTilesTransition.tiles));
		
		directorInfos.put(Style.ZIPPER.name(), new DirectorInfoTransitionBased(ZipperTransition.instance));
		directorInfos.put(Style.MASK_CIRCLE_OUT.name(), new DirectorInfoTransitionBased(MaskTransition.circleOut));
		directorInfos.put(Style.MASK_CIRCLE_IN.name(), new DirectorInfoTransitionBased(MaskTransition.circleIn));
		directorInfos.put(Style.MASK_HEART.name(), new DirectorInfoTransitionBased(MaskTransition.heartSetter));
		directorInfos.put(Style.MASK_STAR.name(), new DirectorInfoTransitionBased(MaskTransition.starSetter));
		
		
		directorInfos.put(Style.BREAKING_GLASS.name(), new DirectorInfoTransitionBased(BreakingGlassTransition.instance));
		directorInfos.put(Style.SUNBEAM.name(), new DirectorInfoTransitionBased(SunbeamTransition.instance));
		directorInfos.put(Style.FIRE.name(), new DirectorInfoTransitionBased(FireTransition.instance));
		
		directorInfos.put(Style.MASK_DIAMONDS.name(), new DirectorInfoTransitionBased(MaskTransition.diamondSetter));
		directorInfos.put(Style.MASK_CLOCKS.name(), new DirectorInfoTransitionBased(MaskTransition.clockSetter));
		directorInfos.put(Style.MASK_WIPERS.name(), new DirectorInfoTransitionBased(MaskTransition.wiperSetter));
		directorInfos.put(Style.MASK_CIRCLES.name(), new DirectorInfoTransitionBased(MaskTransition.circles));
		
		directorInfos.put(Style.BW.name(), new DirectorInfoTransitionBased(BwTransition.instance));
		directorInfos.put(Style.STRIPES.name(), new DirectorInfoTransitionBased(stripesTransitionSetter));
		
		directorInfos.put(Style.SUMO.name(), new DirectorInfoTransitionBased(SumoTransition.sumo));

		directorInfos.put(Style.USA.name(), new DirectorInfoTransitionBased(usaTransitionSetter));
	}
	
	
	
	/**
	 * A null or unregistered name falls back to SHUFFLE, so the result is not null while that
	 * entry exists.
	 */
	public static DirectorInfo getDirectorInfo(String styleName) {
		DirectorInfo info = null;
		if (styleName!=null) {
			info = directorInfos.get(styleName);
		}
		
		if (info == null) {
			info = directorInfos.get(Style.SHUFFLE.name());
		}
		return info;
	}

	/**
	 * Returns the key format the map uses, so getDirectorInfo(getStyleName(s)) finds the entry for
	 * s when one is registered.
	 */
	public static String getStyleName(Style style) {
		return style.name();
	}
	

	public abstract GlAnimatedMovieScript createMovieScript(DirectorContext context);

	/**
	 * The default length is the plain sum of each slide's getDurationMs(), with no overlap or
	 * video adjustment; an empty slideshow gives 0.
	 */
	public int getTotalDurationMs(Slideshow slideshow) {
		float duration = 0;
		for (Slide slide : slideshow.getSlides()) {
			duration += slide.getDurationMs();
		}
		return (int) duration;
	}
}
