/*
 * Holds a fixed palette of eight colors, each pairing a swatch drawable with its ARGB value, and
 * returns the drawable ids in palette order so the same index also picks the entry in colors.
 */
package com.ixneren.textpicker;

import com.ixneren.text_picker_lib.R;

public class PalletteColors {
	
	
	public static ColorInfo[] colors = new ColorInfo[] {
			new ColorInfo(R.drawable.color_white, 0xffffffff),
			new ColorInfo(R.drawable.color_silver, 0xffc0c0c0),
			new ColorInfo(R.drawable.color_black, 0xff000000),
			new ColorInfo(R.drawable.color_blue, 0xff33b5e5),
			new ColorInfo(R.drawable.color_purple, 0xffc58be2),
			new ColorInfo(R.drawable.color_green, 0xff99cc00),
			new ColorInfo(R.drawable.color_yellow, 0xffffbd21),
			new ColorInfo(R.drawable.color_red, 0xffff4444)
			
	};
	
	/**
	 * Example: index 2 of the result is the black swatch, whose value is colors[2].color,
	 * 0xff000000.
	 */
	public static int[] getResourceIds() {
		int[] r = new int[colors.length];
		for (int i=0; i<colors.length; i++) {
			r[i] = colors[i].resId;
		}
		
		return r;
	}
	
	static class ColorInfo {
		int color;
		private int resId;
		
		private ColorInfo(int resId, int color) {
			this.resId = resId;
			this.color = color;
		}
	}
}
