/*
 * ImageView that creates a ColorPickerDrawable in its XML-inflation constructor, shows it as its
 * image and forwards setColor to it so the drop is recolored.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorPickerImageView extends ImageView  {

	private ColorPickerDrawable drawable;

	public ColorPickerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpDrawable(context);
	}

	private void setUpDrawable(Context context) {
		drawable =  new ColorPickerDrawable(context);
		setImageDrawable(drawable);
	}
	
	public void setColor(int color){
		drawable.setColor(color);
	}

	
}
