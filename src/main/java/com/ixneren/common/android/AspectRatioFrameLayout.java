/*
 * Lays out a FrameLayout whose height is a percentage of its measured width, read from the
 * aspectRatio XML attribute. It measures once to find the width, then measures again with both
 * sides fixed.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixneren.android.common.lib.R;

public class AspectRatioFrameLayout extends FrameLayout {
	
	/**
	 * Height as a percent of width, so 100 gives a square.
	 */
	int aspectRatio = 100;

	public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);        //measuring using only width, so the dimensions are proportional
		
		int width = getMeasuredWidth();
		// Integer math truncates, e.g. ratio 75 with width 401 gives 30075 / 100 = 300.
		int height = aspectRatio * width / 100;
		int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		 
		super.onMeasure(widthMeasureSpec2, heightMeasureSpec2);
	}

	public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout, 0, 0);
		aspectRatio = typedArray.getInt(R.styleable.AspectRatioFrameLayout_aspectRatio, 100);
		typedArray.recycle();
	}

}
