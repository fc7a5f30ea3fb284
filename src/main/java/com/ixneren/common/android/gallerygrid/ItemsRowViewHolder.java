/*
 * Holder type that ItemsRowData.bind casts to before reading its container.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.ViewGroup;

public class ItemsRowViewHolder extends RowViewHolder {

	public ItemsRowViewHolder(ViewGroup container) {
		super(container);
	}

}
