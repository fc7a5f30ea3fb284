/*
 * Inflates layout n under the parent without attaching it and wraps the root in a
 * RateRowViewHolder, which sets up its text and click handlers immediately.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.android.common.lib.R;

public class   RateRowViewHolderCreator extends RowViewHolderCreator {

	@Override
	public RowViewHolder createViewHolder(ViewGroup parent) {
		View rateRowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.n, parent, false);
		return new RateRowViewHolder((ViewGroup) rateRowView);
		
	}

}
