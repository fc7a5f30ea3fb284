package com.ixneren.common.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * String and text related helper functions.
 */
public class TextHelper {

	/**
	 * Changes text size so the specified string fits maxWidth px.
	 */
	public static void fitTextSize(Paint paint, String text, float maxWidth){
		// Uses glyph ink bounds, not advance width.
		float textWidth = measureTextWidth(text, paint);
	
		if (textWidth > maxWidth) { // scale down a bit
			// Text size scales width roughly linearly. Targeting 95% leaves a margin, e.g. width
			// 200, max 100, size 20 gives size 9.5.
			paint.setTextSize(paint.getTextSize() * (maxWidth * 0.95f / textWidth));
		}
	}

	/**
	 * Measures how wide a string is according to its paint.
	 */
	public static int measureTextWidth(String text, Paint paint){
		Rect bounds = new Rect();
		// Ink bounds of the glyphs; the advance width, including side bearings, can be wider.
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}

	public enum HAlign {
		LEFT, CENTER, RIGHT
	}
	
	public enum VAlign {
		TOP, CENTER, BOTTOM
	}

	
	/**
	 * Determines the x 'draw' position for a string.
	 *
	 * @param left left bound of area to draw text in
	 * @param right right bound of area to draw text in
	 * @param halign the horizontal align of the text
	 * @param paint the paint the string will be drawn with
	 * @param text the string we want to position
	 */
	public static float getTextX(float left, float right, 
			HAlign halign, Paint paint, String text){
		if (halign == HAlign.LEFT){
			return left;
		}
	
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
	
		if (halign == HAlign.RIGHT){
			// x position will make the end of the string rightaligned to right. 
			return right - 1 - bounds.width();
		}	
		
		if (halign == HAlign.CENTER){
			// For example, left 0, right 100 and text width 40 give x 30.
			return left + ((right - left) - bounds.width()) / 2.0f;
		}
	
		return 0.0f;
	}
	
	public static float getTextY(float top, float bottom,  
	    VAlign valign, Paint paint) {    
	    
	    Paint.FontMetrics fm = paint.getFontMetrics();
	    
	    switch (valign) {
	      case TOP:
	        // Ascent is negative, so this puts the baseline one ascent below top.
	        return top - fm.ascent; 
	      case CENTER:
	        top += ((bottom - top) / 2.0f);
	        // Offset from the baseline to the glyph's vertical middle, usually negative, so
	        // subtracting it centers the text.
	        float textHeight = (fm.descent + fm.ascent) / 2.0f;        
	        return top - textHeight;        
	      case BOTTOM:
	        return bottom - 1 - fm.descent;
	    }
	    
	    return 0.0f;
	}
	
	
	/**
	 * Determines if a string contains characters from the Arabic script.
	 *
	 * @param string The string to examine.
	 * @return true if at least one arabic character was encountered in string 
	 */
	public static boolean containsArabic(String string){
		int pos = 0, bmpChar;

		while (pos<string.length()) {
			// Steps by code point, so surrogate pairs advance two chars. The range 0x600–0x6E0 is
			// inclusive.
			bmpChar = string.codePointAt(pos);
			if (bmpChar >= 0x600 && bmpChar <= 0x6E0)
				return true;
			pos += Character.charCount(bmpChar);
		}
	
		return false;
	}

	

	public static int[] getCharacterBounds(String s, Paint p) {
		// Because of ligatures, we can't use individually rendered
		// characters to determine bounding boxes.
		// Instead, we're going to print the characters in different colours
		// and work out their bounds that way.
		return renderCharacterBounds(splitCharacters(s), p);
	}

	

	/**
	 * Splits a string into a series of strings, each of which
	 * represents an individual visual unit. Arabic lam-alef
	 * combinations are kept together.
	 */
	public static String[] splitCharacters(String text)
	{
		List<String> chars = new ArrayList<String>();

		int len = 0;

		for (int i=0; i < text.length(); )

		{ 
			len = 1;

			// Pairs are matched left to right. An empty text gives an empty array.
			if ((i <  text.length() - 1) && (text.charAt(i)=='\u0644' && text.charAt(i + 1)=='\u0627'))
			{
				len = 2;
			}
			i += len;


			chars.add(text.substring(i - len, i));
		}

		return chars.toArray(new String[chars.size()]);
	}



	/**
	 * Renders the characters in the input array with the specified Paint
	 * object. Then, measures the rendered text to determine the 
	 * bounds of each character.
	 * 
	 * @param chars Each individual character to remeasure.
	 * @param p The Paint object used to render the text.
	 * @return the leftmost and rightmost x of each character, two values per character
	 */
	public static int[] renderCharacterBounds(String chars[], Paint p) { 
		StringBuilder sb = new StringBuilder();     

		for (String ch: chars){
			sb.append(ch);
		}

		String s = sb.toString();

		// Calculate the width and height; make them a little bigger so we're
		// guaranteed not to 'overrun' the edges of the drawing area.
		int w = (int)(TextHelper.measureTextWidth(s, p) * 1.1f + 6);
		int h = (int)(p.getTextSize() * 1.1f + 4);

		int[] bounds = new int[chars.length * 2]; // 2 integers per character.
		boolean[] seen = new boolean[chars.length];

		Bitmap b =	Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		TextPaint tp = new TextPaint(p);
		// Anti-aliasing is off so every drawn pixel is exactly one span color; blended edge pixels
		// would match no key.
		tp.setAntiAlias(false);
		tp.setStyle(Paint.Style.FILL);

		// Assign a unique colour to each character, built from an RGB triple of palette values.
		int i = 0;
		int paletteSize = 9;
		int[] palette = {0, 255, 34, 68, 102, 136, 170, 204, 238};

		SpannableString spannable = new SpannableString(s);
		HashMap<Integer, Integer> colorMap = new HashMap<Integer, Integer>();
		int charCount = 0;
		for (i = 0; i < chars.length; i++) {
			String ch = chars[i];

			// Get the shade for each channel from the palette.
			int shade = palette[i % paletteSize];
			// Three palette digits give 9^3 = 729 distinct colors. For example, i = 10 gives (255,
			// 255, 0). Past 729 the colors repeat and the later index takes the color over.
			int bank = i / paletteSize;
			int shade1 = palette[bank % paletteSize];
			int shade2 = palette[(bank/paletteSize) % paletteSize];

			int color = Color.argb(255, shade, shade1, shade2);

			colorMap.put(color, i);
			spannable.setSpan(new ForegroundColorSpan(color), 
					charCount, charCount + ch.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			charCount += ch.length();
		}

		StaticLayout sl = new StaticLayout(spannable, tp, w, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		sl.draw(c);        

		// The ARGB_8888 bitmap starts fully transparent, so background pixels are 0 and are
		// skipped.
		int pixels[] = new int[w*h];

		b.getPixels(pixels, 0, w, 0, 0, w, h);

		int p_index = 0;        
		// Measure the bounds!
		for (int y=0;y < h; y++) {
			for (int x=0;x < w; x++) {                                    
				// Row-major scan, so p_index equals y * w + x.
				int pixel = pixels[p_index];                
				if (pixel != 0 && colorMap.containsKey(pixel)) {                    

					int index = colorMap.get(pixel) * 2; // 2 values per character
					if (!seen[index / 2]) { // no data
						seen[index / 2] = true;
						bounds[index] = x;
						bounds[index+1] = x;                        
					}
					else { 
						bounds[index] = Math.min(bounds[index], x);
						bounds[index+1] = Math.max(bounds[index+1], x);
					}

				}  
				p_index++;
			}
		}

		// Our measurement should start at 0, but due to rendering issues, the first
		// character may be slightly offset. This presents a problem with alignment when
		// writing characters both right-to-left and left-to-right. This next step
		// shifts everything so it 'sits' against the left side of the canvas.

		// Look through the array to find a shift value.
		int shift = -1;
		for (i = 0; i < bounds.length; i+=2) {            
			if (!seen[i / 2]) continue;
			shift = shift < 0 ? bounds[i] : Math.min(shift, bounds[i]);                        
		}        
		if (shift > 0)
			for (i = 0; i < bounds.length; i += 2)  {            
				if (!seen[i / 2]) continue;
				bounds[i] -= shift;
				bounds[i+1] -= shift;
			}  

		return bounds;

	}


	/**
	 * Use this to ensure there is only ever one space between words and no leading or trailing spaces.
	 */
	public static String collapseSpaces(String s) {
		StringBuilder b = new StringBuilder();
		char prevChar = ' '; // start as if a space preceded the text
		// Only ' ' runs are collapsed; tabs and newlines inside the text are kept. For example, "a
		// b" becomes "a b".
		s = s.trim();        
		for (int i=0; i < s.length(); i++) {            
			char c = s.charAt(i);
			if (c==' ' && prevChar ==' ')continue;
			else b.append(c);
			prevChar = c;
		}
		return b.toString();
	}





	/**
	 * WrapText takes a maximum number of characters and a string, and returns
	 * the lines it is broken into, each roughly maxLineLength characters long.
	 */
	public static List<String> wrapText(String s, int maxLineLength) {

		int lineStart =  0, posOfLastSpace = 0, i =0;
		List<String> lines = new ArrayList<String>();
		s = collapseSpaces(s);        
		boolean isSpace;

		while (i < s.length()) {
			// Lines break after the separator, which stays at the end of the previous line unless
			// trimmed away.
			isSpace = " .,;:-+".indexOf(s.charAt(i)) >= 0;

			// Update the position of the last space, if that
			// is what this character is.
			if (isSpace) {                
				posOfLastSpace = i;
			}

			// Forces a break once the line reaches maxLineLength chars. For example, "aaaa bbbb"
			// with 6 gives ["aaaa", "bbbb"].
			if (i - lineStart >= maxLineLength - 1) {
				// if no separator was seen since lineStart, the whole word is
				// too long and has to be split.
				if (posOfLastSpace == lineStart) posOfLastSpace = i;


				posOfLastSpace++;
				lines.add(s.substring(lineStart, posOfLastSpace).trim());

				lineStart = posOfLastSpace;                               
			}
			i++;
		}        
		// An empty input gives an empty list.
		if (lineStart < s.length()) lines.add(s.substring(lineStart).trim());        

		return lines;
	}


	public static String[] splitLines(String text) {
		// String.split drops trailing empty strings, e.g. "a\n\n" gives ["a"].
		return text.split("\\n");
	}
	

}
