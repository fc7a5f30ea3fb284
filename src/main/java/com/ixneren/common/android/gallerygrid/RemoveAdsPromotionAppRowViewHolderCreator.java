/*
 * Inflates layout o for the remove-ads row and wraps it in a plain RowViewHolder.
 * RemoveAdsPromotionRowData only touches the container, so no extra views are kept.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.android.common.lib.R;

public class RemoveAdsPromotionAppRowViewHolderCreator extends RowViewHolderCreator {

	public RemoveAdsPromotionAppRowViewHolderCreator() {
	}

	@Override
	public RowViewHolder createViewHolder(ViewGroup parent) {
		View removeAdsPromoView = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.o, parent, false);
		return new RowViewHolder((ViewGroup)removeAdsPromoView);
	}

}
