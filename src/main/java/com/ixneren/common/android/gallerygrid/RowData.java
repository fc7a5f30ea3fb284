/*
 * Base for all row models: it holds the row's RowType, a margin and an optional bind listener.
 * Subclasses fill a holder in bind.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.View;

public abstract class RowData {
	public interface OnBindListener {
		void onBind(View v);
	}
	
	private int margin = 0;
	private RowType rowType;
	private OnBindListener onBindListener = null;
	
	public RowData(int rowType) {
		// HashMap lookup: a type id that nothing has registered yields a null row type.
		this.rowType = RowTypes.getRowType(rowType);
	}

	public int getMargin() {
		return margin;
	}
	
	OnBindListener getOnBindListener() {
		return onBindListener;
	}
	
	public RowType getRowType() {
		return rowType;
	}
	
	public abstract void bind(RowViewHolder holder);
	
	public void setMargin(int margin) {
		this.margin = margin;
	}
	
	public void setOnBindListener(OnBindListener onBindListener) {
		this.onBindListener = onBindListener;
	}
}
