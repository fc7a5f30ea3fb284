package com.ixneren.slideshow.title;

/**
 * The title styles of the older slideshow format, stored by name in SlideTitleInfo.
 */
public enum SlideTitleStyle {
	SIMPLE_CENTER
}
