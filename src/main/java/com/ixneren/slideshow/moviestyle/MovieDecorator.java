/*
 * Declares the decoration styles and a registry that maps each style's name to one shared
 * decorator instance, created once when the class loads. Callers look up a decorator by the style
 * name string, then call decorate on it to add that style's objects to a movie script.
 */
package com.ixneren.slideshow.moviestyle;

import com.ixneren.common.android.video.GlAnimatedMovieScript;

import java.util.HashMap;
import java.util.Map;

public abstract class MovieDecorator {
	
	public enum Style {
		NONE, 
		SNOW, 
		UNDERWATER, 
		TELEVISION, 
		SPRING, 
		NIGHT, 
		SPOOKY, 
		LOVE, 
		BIRTHDAY,
		CHRISTMAS,
		CUSTOM,
		FRAME,
		SOLID_COLOR,
		TRAILER,
		OVERLAY
	}
	
	/**
	 * Keys are enum constant names, so lookups must use the exact name string. Each of the fifteen
	 * styles maps to a single instance that is reused by every caller.
	 */
	private static final Map<String, MovieDecorator> decoratorsByStyle = new HashMap<String, MovieDecorator>();
	
	static {
		decoratorsByStyle.put(Style.NONE.name(), new DummyDecorator());
		decoratorsByStyle.put(Style.SNOW.name(), new SnowDecorator());
		decoratorsByStyle.put(Style.UNDERWATER.name(), new UnderWaterDecorator());
		decoratorsByStyle.put(Style.TELEVISION.name(), new TelevisionDecorator());
		decoratorsByStyle.put(Style.SPRING.name(), new SpringDecorator());
		decoratorsByStyle.put(Style.NIGHT.name(), new NightDecorator());		
		decoratorsByStyle.put(Style.SPOOKY.name(), new SpookyDecorator());
		decoratorsByStyle.put(Style.LOVE.name(), new LoveDecorator());
		decoratorsByStyle.put(Style.BIRTHDAY.name(), new BirthdayDecorator());
		decoratorsByStyle.put(Style.CHRISTMAS.name(), new ChristmasDecorator());
		decoratorsByStyle.put(Style.CUSTOM.name(), new CustomBackgroundDecorator());
		decoratorsByStyle.put(Style.FRAME.name(), new ColorFrameDecorator());
		decoratorsByStyle.put(Style.SOLID_COLOR.name(), new SolidColorDecorator());
		decoratorsByStyle.put(Style.TRAILER.name(), new TrailerDecorator());
		decoratorsByStyle.put(Style.OVERLAY.name(), new OverlayDecorator());
	}
	
	/**
	 * Returns null for any string that is not a registered name.
	 */
	public static MovieDecorator forStyle(String decoratorStyle) {
		return decoratorsByStyle.get(decoratorStyle);
	}
	
	public abstract void decorate(GlAnimatedMovieScript script, DirectorContext directorContext);
}
