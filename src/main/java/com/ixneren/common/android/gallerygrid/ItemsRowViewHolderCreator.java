/*
 * Inflates layout i under the parent without attaching it and wraps the root in an
 * ItemsRowViewHolder. ItemsRowData.bind needs that root to be a LinearLayout.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.android.common.lib.R;

public class ItemsRowViewHolderCreator extends RowViewHolderCreator {

	@Override
	public RowViewHolder createViewHolder(ViewGroup parent) {
		View itemsRowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.i, parent, false);
		return new ItemsRowViewHolder((ViewGroup) itemsRowView);
	}

}
