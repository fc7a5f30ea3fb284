/*
 * Base for holder factories. createHolder wraps a subclass's createViewHolder, applies horizontal
 * padding to the new container and records the width that remains inside that padding.
 */
package com.ixneren.common.android.gallerygrid;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.UnitsHelper;

public abstract class RowViewHolderCreator {
	public abstract RowViewHolder createViewHolder(ViewGroup parent);

	/**
	 * Calls createViewHolder, pads the holder's view and sets its width.
	 */
	public final RowViewHolder createHolder(ViewGroup parent) {
		RowViewHolder holder = createViewHolder(parent);

		// The parent's current width is read once, so the holder's width reflects the parent at
		// creation time. For a 1080 px parent and 42 px padding, the holder width is 1080 - 84 =
		// 996.
		int parentWidth = parent.getWidth();
		View vg = holder.container;
		int px = getPaddingPx(parent.getContext());
		vg.setPadding(px, vg.getPaddingTop(), px, vg.getPaddingBottom());
		holder.setWidth(parentWidth - px * 2);
		return holder;
	}
	
	public static int getPaddingPx(Context context) {
		// The padding is UnitsHelper.dpToPx of 48 in landscape and of 16 otherwise.
		// ItemsRowData.computeItemWidth uses the same value, so its result matches the width used
		// in bind.
		int px = (int)UnitsHelper.dpToPx(context, context.getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_LANDSCAPE ? 48 : 16);
		return px;
	}

}
